/*
 * Drives a reference-configuration bill form with three parts: a business object header, an org
 * entry, and a refentity entry whose rows each own fieldentity and recalentity sub-entries.
 * Choosing a business object clears the entries, adds one blank refentity row and fills the
 * showtab combo from the panels on that object's form. Choosing an entity on a refentity row
 * rebuilds that row's fieldentity from the entity's metadata. Recalentity rows take a calculation
 * field and then a business field, picked in a modal field tree whose close callback writes back
 * the key and name. On load, sub-entry names are recomputed from metadata and the model is marked
 * unchanged; the recalculation tab is shown where the examined refentity row holds
 * msbd_tradingtaxrecord.
 */
package kd.mpscmm.msbd.expense.formplugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.AmountProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.form.ControlAp;
import kd.bos.metadata.form.FormMetadata;
import kd.bos.metadata.form.container.FieldsetPanelAp;
import kd.bos.metadata.form.container.FlexPanelAp;
import kd.bos.metadata.treebuilder.FormTreeBuilder;
import kd.bos.metadata.treebuilder.PropTreeBuildOption;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.mpscmm.msbd.common.utils.CommonUtils;

/**
 * 说明：参照配置-表单插件
 */
public class RefConfigFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, RowClickEventListener {
    // ============================================================================================
    // 常量
    // ============================================================================================
    
    // 选择字段主页面参数（业务字段）
    private static final String FORMID_SELECTFIELD = "botp_selectfield";
    /**
     * Custom-parameter key under which showFieldTreeForm passes the JSON-serialized field tree to
     * the botp_selectfield form.
     */
    private static final String CUSTPARAM_TREENODES = "treenodes";

    // ============================================================================================
    // 回调ID
    // ============================================================================================
    
    // 打开业务字段弹窗回调
    private static final String CALLBACK_BIZFIELD = "bizfieldcallback";
    
    // ============================================================================================
    // 内方法和重载
    // ============================================================================================
    
    @Override
    public void afterBindData(EventObject e) {
        // Order matters: button state depends on the bound bizobject, names are refreshed before
        // the org rule and tab visibility are applied, and setRecalMappingVisible may select
        // refentity row 0 as a side effect.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        this.initBtnEnable(model, view);
        this.loadEntryCaption(model, view);
        this.setMustInputOfEntryOrg();
        this.setRecalMappingVisible();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
    }

    /**
     * Only disables the refentity and recalentity row buttons when no business object is set; with
     * a business object it leaves them as the form has them.
     */
    private void initBtnEnable(IDataModel model, IFormView view) {
        // 未选择业务对象时按钮不可用
        Object bizObject = model.getValue("bizobject");
        if(bizObject == null) {
            view.setEnable(false, "refaddrow", "refdelrow", "addrow_recal", "delrow_recal");
        }
    }

    /**
     * The null checks let layouts without the org field or the refentity grid still load; the
     * bizfieldname click opens the business field picker.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("bizfieldname");
        // 适用组织过滤
        BasedataEdit basedataEdit = this.getView().getControl("org");
        if(basedataEdit != null) {
            basedataEdit.addBeforeF7SelectListener(this);
        }
        // 单据实体行点击
        EntryGrid entryGrid = this.getView().getControl("refentity");
        if(entryGrid != null) {
            entryGrid.addRowClickListener(this);
        }
    }

    @Override
    public void beforeF7Select(BeforeF7SelectEvent evt) {
        String key = evt.getProperty().getName();
        // 已选的组织不可重复选择
        if("org".equals(key)) {
            // Collects the org ids already used in orgentity rows so the lookup cannot offer them
            // again; the org already on the row being edited is in the set too. Example: rows
            // holding orgs 100 and 200 give the filter id not in {100, 200}.
            DynamicObjectCollection orgEntry = this.getModel().getEntryEntity("orgentity");
            Set<Long> orgIds = new HashSet<>();
            for(DynamicObject row : orgEntry) {
                // Rows with no org yet are skipped, so blank rows add nothing to the exclusion
                // set.
                if(row == null || row.get("org") == null) {
                    continue;
                }
                // The primary key is cast to Long, so org keys are taken to be long values.
                orgIds.add((Long)row.getDynamicObject("org").getPkValue());
            }
            // With no org chosen anywhere no filter is added and the lookup stays unrestricted.
            if(!orgIds.isEmpty()) {
                evt.getCustomQFilters().add(new QFilter("id", "not in", orgIds));
            }
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        // Only clicks on the refentity grid matter; they re-evaluate whether the recalculation tab
        // fits the newly selected row.
        Object source = evt.getSource();
        if(source instanceof EntryGrid) {
            EntryGrid grid = (EntryGrid)source;
            String entryKey = grid.getEntryKey();
            switch(entryKey) {
                case "refentity":
                    this.setRecalMappingVisible();
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Decides the recalculation tab from the first selected refentity row: it hides the tab, then
     * shows it again only if that row's entity number is msbd_tradingtaxrecord.
     */
    private void setRecalMappingVisible() {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 单据实体选中行
        EntryGrid entryGrid = this.getView().getControl("refentity");
        if(entryGrid == null) {
            return;
        }
        int[] selectRows = entryGrid.getSelectRows();
        // With nothing selected it falls back to row 0 and also selects that row in the grid, so
        // the tab matches what the user sees highlighted.
        if(selectRows == null || selectRows.length == 0) {
            selectRows = new int[] { 0 };
            entryGrid.selectRows(0);
        }
        view.setVisible(false, "tab_recalmapping");
        // 单据实体为msbd_tradingtaxrecord时显示重算字段对照
        DynamicObject refEntity = (DynamicObject)model.getValue("refentitykey", selectRows[0]);
        if(refEntity != null) {
            String number = refEntity.getString("number");
            if("msbd_tradingtaxrecord".equals(number)) {
                view.setVisible(true, "tab_recalmapping");
            }
        }
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control c = (Control)evt.getSource();
        // The key is lower-cased before the switch, so the lower-case case label matches whatever
        // case the control key has.
        String key = c.getKey().toLowerCase();
        switch(key) {
            case "bizfieldname":
                // 打开业务字段列表
                this.openBizFieldList();
                break;
            default:
                break;
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent e) {
        super.closedCallBack(e);
        String actionId = e.getActionId();
        Object returnData = e.getReturnData();
        // A callback with no return data is ignored, so the recalentity row keeps its current
        // business field.
        if(returnData == null) {
            return;
        }
        switch(actionId) {
            // 选择业务字段
            case CALLBACK_BIZFIELD:
                this.bizFieldCallBack(returnData);
                break;
            default:
                break;
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String proName = e.getProperty().getName(); // 字段标识
        // Only the first entry of the change set is read, so rowIndex is the row of that single
        // change inside the entry owning the property.
        ChangeData changeSet = e.getChangeSet()[0]; // 变更数据集
        Object newValue = changeSet.getNewValue();  // 变更值
        Object oldValue = changeSet.getOldValue();  // 旧值
        int rowIndex = changeSet.getRowIndex();     // 变更索引
        IDataModel model = this.getModel();
        switch(proName) {
            // 适用组织维度
            case "orgscope":
                // Clears the org rows when the scope becomes GLOBAL, then updates whether the org
                // field is required for the new scope.
                this.dealOrgScopeEntry((String)newValue);
                this.setMustInputOfEntryOrg();
                break;
            // 业务对象
            case "bizobject":
                this.changeBizObject((DynamicObject)newValue);
                break;
            // 单据实体加载单据所有字段
            case "refentitykey":
                this.changeRefEntityKey(model, rowIndex, (DynamicObject)newValue, (DynamicObject)oldValue);
                break;
            // 计算字段
            case "calfield":
                this.changeCalField(model, rowIndex, (String)newValue, (String)oldValue);
                break;
            case "bizfieldname":
                this.changeBizFieldName(model, rowIndex, (String)newValue);
                break;
            default:
                break;
        }
    }
    
    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entityName = entryProp.getName();
        switch(entityName) {
            // 单据实体
            case "refentity":
                // After a refentity row is removed, the recalculation buttons are disabled if no
                // row is left, and the tab is re-evaluated, which may select row 0.
                this.dealWithReCalBtnEnable();
                this.setRecalMappingVisible();
                break;
            default:
                break;
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entityName = entryProp.getName();
        IFormView view = this.getView();
        switch(entityName) {
            case "refentity":
                // A new refentity row means at least one exists, so the recalculation row buttons
                // are enabled; the tab is hidden because the new row has no entity yet.
                view.setEnable(Boolean.TRUE, new String[] {"delrow_recal", "addrow_recal"});
                view.setVisible(false, "tab_recalmapping");
                break;
            default:
                break;
        }
    }

    /**
     * 说明：处理适用组织分录
     * @param orgScope
     */
    private void dealOrgScopeEntry(String orgScope) {
        // Only GLOBAL clears the org rows; SINGLE or any other scope keeps them.
        if("GLOBAL".equals(orgScope)) {
            this.getModel().deleteEntryData("orgentity");
        }
    }

    /**
     * Handles a new entity on a refentity row. Clearing it empties both sub-entries of that row. A
     * value used on another row is rejected and put back. Otherwise the row's sub-entries are
     * rebuilt for the new entity. Example: row 0 holds entity A; choosing A on row 1 shows the
     * duplicate message and row 1 gets its old value back.
     */
    private void changeRefEntityKey(IDataModel model, int selectRowIndex, DynamicObject newValue, DynamicObject oldValue) {
        IFormView view = this.getView();
        view.setVisible(false, "tab_recalmapping");
        // 单据实体被清空时清空子分录
        if(newValue == null) {
            // Clearing the entity returns before the duplicate check and the rebuild, so the row
            // is left with no field rows at all.
            this.deleteSubEntityData(model, "refentity", "fieldentity", selectRowIndex);
            this.deleteSubEntityData(model, "refentity", "recalentity", selectRowIndex);
            return;
        }
        String number = newValue.getString("number");
        // The tab is shown before the duplicate check; the rejection branch below sets it again
        // from the restored value.
        if("msbd_tradingtaxrecord".equals(number)) {
            view.setVisible(true, "tab_recalmapping");
        }
        DynamicObjectCollection entryEntity = model.getEntryEntity("refentity");
        // 不能重复单据标识校验
        for(int i = 0; i < entryEntity.size(); i++) {
            // The row being changed is skipped, so its own value never counts as a duplicate.
            if(i == selectRowIndex) {
                continue;
            }
            DynamicObject entity = entryEntity.get(i).getDynamicObject("refentitykey");
            if(entity != null && entity.equals(newValue)) {
                this.getView().showMessage(ResManager.loadKDString("已存在重复的实体标识，请重新选择。", "RefConfigValidator_1", "mpscmm-msbd-expense", new Object[0]));
                // Puts back the previous entity, or null if there was none, straight on the row so
                // that no change event rebuilds its sub-entries, and shows its tab again.
                entryEntity.get(selectRowIndex).set("refentitykey", oldValue);
                view.updateView("refentity");
                view.setVisible(oldValue != null && "msbd_tradingtaxrecord".equals(oldValue.getString("number")), "tab_recalmapping");
                return;
            }
        }
        
        // 清空行数据
        this.deleteSubEntityData(model, "refentity", "fieldentity", selectRowIndex);
        this.deleteSubEntityData(model, "refentity", "recalentity", selectRowIndex);
        // 创建字段数据
        this.createFieldEntry(model, newValue, selectRowIndex);
    }
    
    /**
     * 说明：清空子实体
     * @param model
     * @param parentEntryKey 父实体标识
     * @param subEntryKey 子实体标识
     * @param parentRowIndex 父实体索引
     */
    private void deleteSubEntityData(IDataModel model, String parentEntryKey, String subEntryKey, int parentRowIndex) {
        // 清空关联表体
        DynamicObject entryRowEntity = model.getEntryRowEntity(parentEntryKey, parentRowIndex);
        // Clears the sub-collection on the parent row object itself rather than deleting rows
        // through the model, then refreshes that sub-entry's grid so the emptied rows disappear on
        // screen.
        DynamicObjectCollection subEntry = entryRowEntity.getDynamicObjectCollection(subEntryKey);
        if(!subEntry.isEmpty()) {
            subEntry.clear();
        }
        this.getView().updateView(subEntryKey); // 刷新界面
    }

    /**
     * 说明：创建表体
     * @param model
     * @param newValue 单据实体
     * @param parentRowIndex 父实体索引
     */
    private void createFieldEntry(IDataModel model, DynamicObject newValue, int parentRowIndex) {
        // Fills the fieldentity of the given refentity row with one row per field of the chosen
        // entity: header fields first, then the fields of each entry.
        if(CommonUtils.isNull(newValue)) {
            return;
        }
        // The refentity current row is set first so that the fieldentity rows created below go
        // under this refentity row and not another one.
        model.setEntryCurrentRowIndex("refentity", parentRowIndex);
        
        String billId = newValue.getString("number");
        if(StringUtils.isBlank(billId)) {
            return;
        }
        
        // 加载数据模型
        MainEntityType refEntityType = EntityMetadataCache.getDataEntityType(billId);
        // If no entity type is found for the number, nothing is added and the sub-entry stays
        // empty.
        if(refEntityType != null) {
            // 处理单据主体字段
            Map<String, IDataEntityProperty> fields = refEntityType.getFields();
            for(Map.Entry<String, IDataEntityProperty> field : fields.entrySet()) {
                String fieldKey = field.getKey();
                // Header fields keep their plain key; the name is written only when the property
                // lookup succeeds.
                int rowIndex = model.createNewEntryRow("fieldentity");
                model.setValue("fieldkey", fieldKey, rowIndex);
                DynamicProperty findProperty = (DynamicProperty)refEntityType.findProperty(fieldKey);
                if(findProperty != null) {
                    model.setValue("fieldname", findProperty.getDisplayName(), rowIndex);
                }
            }
            
            // 处理单据分录字段  
            Map<String, EntityType> entityTypes = refEntityType.getAllEntities();
            for(EntityType entityType : entityTypes.values()) {
                // Only entry entities are listed; entities that are not entries and those whose
                // name ends in "_lk" are skipped.
                if(!(entityType instanceof EntryType) || entityType.getName().endsWith("_lk")) {
                    continue;
                }
                LocaleString entryDisplayName = entityType.getDisplayName();
                fields = entityType.getFields();
                for(Map.Entry<String, IDataEntityProperty> entity : fields.entrySet()) {
                    String fieldKey = entity.getKey();
                    // The row is created before the lookup, so a field the lookup cannot find
                    // leaves a row with empty key and name.
                    int rowIndex = model.createNewEntryRow("fieldentity");
                    DynamicProperty findProperty = (DynamicProperty)refEntityType.findProperty(fieldKey);
                    if(findProperty != null) {
                        // 实体编码 + 明细字段编码
                        fieldKey = entityType.getName() + "." + fieldKey;
                        model.setValue("fieldkey", fieldKey, rowIndex);
                        // 实体名称 + 明细字段名称
                        LocaleString fieldName = findProperty.getDisplayName();
                        String name = entryDisplayName.getLocaleValue() + "." + fieldName.getLocaleValue();
                        model.setValue("fieldname", name, rowIndex);
                    }
                }
            }
        }
    }

    /**
     * 说明：计算字段重复校验
     * @param model
     * @param rowIndex
     * @param newValue
     * @param oldValue
     */
    public void changeCalField(IDataModel model, int rowIndex, String newValue, String oldValue) {
        // Checks the new calculation field against the other recalentity rows. A cleared value
        // (null) skips the check. An accepted value, including an empty one, resets the row's
        // business field and its name.
        if(newValue != null) {
            DynamicObjectCollection entryEntity = model.getEntryEntity("recalentity");
            for(int i = 0; i < entryEntity.size(); i++) {
                if(i == rowIndex) {
                    continue;
                }
                // Calc fields must be unique across recalentity rows. A duplicate is reported and
                // the old value is restored straight on the row, so its business field stays.
                if(newValue.equals(entryEntity.get(i).getString("calfield"))) {
                    this.getView().showMessage(ResManager.loadKDString("已存在重复的计算字段，请重新选择。", "RefConfigValidator_3", "mpscmm-msbd-expense", new Object[0]));
                    entryEntity.get(rowIndex).set("calfield", oldValue);
                    this.getView().updateView("recalentity");
                    return;
                }
            }
        }
        // The business field was picked for the previous calculation field, so it is cleared
        // whenever the calculation field is accepted.
        model.setValue("bizfield", null, rowIndex);
        model.setValue("bizfieldname", null, rowIndex);
    }

    /**
     * 说明：处理按钮置灰
     */
    private void dealWithReCalBtnEnable() {
        IDataModel model = this.getModel();
        // Only disables the recalculation buttons once no refentity row remains; re-enabling is
        // done in afterAddRow and changeBizObject.
        int entryRowCount = model.getEntryRowCount("refentity");
        if(entryRowCount == 0) {
            this.getView().setEnable(Boolean.FALSE, new String[]{"addrow_recal", "delrow_recal"});
        }
    }

    /**
     * 说明：清空所有实体分录
     * @param newValue 变更值
     */
    private void changeBizObject(DynamicObject newValue) {
        // A new business object makes all earlier configuration stale, so refentity is wiped and
        // given one fresh blank row, and fieldentity and recalentity are emptied.
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        // 删除单据实体
        model.deleteEntryData("refentity");
        model.createNewEntryRow("refentity");
        // 删除单据字段
        model.deleteEntryData("fieldentity");
        // 删除重算字段
        model.deleteEntryData("recalentity");
        if(newValue == null) {
            // With no business object every row button and the showtab column are disabled.
            // Otherwise the refentity buttons and showtab are enabled, and the showtab choices are
            // reloaded for the new object.
            view.setEnable(Boolean.FALSE, new String[] { "refaddrow", "refdelrow", 
                    "delrow_recal", "addrow_recal", "showtab" });
        } else {
            view.setEnable(Boolean.TRUE, new String[] { "refaddrow", "refdelrow", "showtab" });
            
            // 单据页签分组标识处理
            this.setRefEntityControlItems();
        }
    }

    /**
     * 说明：获取单据分录单据页签选项集合
     * @return
     */
    private List<ComboItem> getComboItemsForComboEdit() {
        // Builds the showtab choices from the business object's form metadata, found by the
        // object's number. Each fieldset or flex panel item becomes one choice, with the panel
        // name as caption and the panel key as value, in the form's item order. Returns an empty
        // list when no business object is set or no form metadata is found.
        List<ComboItem> comboItems = new ArrayList<>();
        IDataModel model = this.getModel();
        DynamicObject bizObject = (DynamicObject)model.getValue("bizobject");
        if(bizObject != null) {
            String entityKey = bizObject.getString("number");
            String formId = MetadataDao.getIdByNumber(entityKey, MetaCategory.Form);
            FormMetadata formMetadata = (FormMetadata)MetadataDao.readMeta(formId, MetaCategory.Form);
            if(formMetadata != null) {
                List<ControlAp<?>> items = formMetadata.getItems();
                for(ControlAp<?> item : items) {
                    // 处理业务字段分组（fieldset类型）
                    if(item instanceof FieldsetPanelAp) {
                        FieldsetPanelAp fieldsetPanelAp = (FieldsetPanelAp)item;
                        String flexPanelApKey = fieldsetPanelAp.getKey( );  // 从表单中的FieldsetPanelAp中取key
                        LocaleString flexName = fieldsetPanelAp.getName(); // 从表单中的FieldsetPanelAp中取name
                        comboItems.add(new ComboItem(flexName, flexPanelApKey));
                    }
                    // 处理业务字段分组（flexpanel类型）
                    if(item instanceof FlexPanelAp) {
                        FlexPanelAp fieldPanelAp = (FlexPanelAp)item;
                        String fieldPanelApKey = fieldPanelAp.getKey();  // 从表单中的FlexPanelAp中取key
                        LocaleString fieldName = fieldPanelAp.getName(); // 从表单中的FlexPanelAp中取name
                        comboItems.add(new ComboItem(fieldName, fieldPanelApKey));
                    }
                }
            }
        }
        return comboItems;
    }

    /**
     * 说明：打开选择业务字段界面
     */
    private void openBizFieldList() {
        // 当前记录行
        int row = this.getModel().getEntryCurrentRowIndex("recalentity");
        
        // 校验当前业务对象不能为空
        DynamicObject bizObject = (DynamicObject)this.getModel().getValue("bizobject");
        // A business object is needed to build the field tree, and a calculation field must be
        // chosen before its business field.
        if(CommonUtils.isNull(bizObject)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护业务对象。", "RefConfigValidator_0", "mpscmm-msbd-expense", new Object[0]));
            return;
        }
        // 计算字段不能为空
        String calField = (String)this.getModel().getValue("calfield", row);
        if(CommonUtils.isNull(calField)) {
            this.getView().showTipNotification(ResManager.loadKDString("请先维护计算字段。", "RefConfigValidator_2", "mpscmm-msbd-expense", new Object[0]));
            return;
        }
        
        String bizBillId = bizObject.getString("number");
        MainEntityType bizMainType = MetadataServiceHelper.getDataEntityType(bizBillId);
        // The tree matches amount properties plus decimal and basedata properties of the business
        // object's main type. The option flags leave out parent and child entities, the primary
        // key, basedata reference properties and entry-key prefixes.
        PropTreeBuildOption option = new PropTreeBuildOption(null, AmountProp.class);
        option.setIncludeParentEntity(false);
        option.setIncludeChildEntity(false);
        option.setIncludePKField(false);
        option.setIncludeBDRefProp(false);
        option.addMatchedClassTypes(DecimalProp.class);
        option.addMatchedClassTypes(BasedataProp.class);
        option.setIncludeEntryEntityAsKeyPrefix(false);
        TreeNode treeNode = FormTreeBuilder.buildDynamicPropertyTree(bizMainType, option);
        
        this.showFieldTreeForm(treeNode, CALLBACK_BIZFIELD);
    }
    
    private void showFieldTreeForm(TreeNode bizFieldNode, String callBack) {
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setFormId(FORMID_SELECTFIELD);
        // The tree is handed over as a JSON custom parameter. The close callback carries the
        // action id, and closedCallBack uses that id to send the result to bizFieldCallBack.
        String nodesJson = SerializationUtils.toJsonString(bizFieldNode);
        showParameter.getCustomParams().put(CUSTPARAM_TREENODES, nodesJson);
        showParameter.setCloseCallBack(new CloseCallBack(this, callBack));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        this.getView().showForm(showParameter); // 打开表单
    }

    private void bizFieldCallBack(Object returnData) {
        // The return data is cast as the chosen field key. It is looked up on the business
        // object's main type; a key not found there leaves the row unchanged.
        String fieldId = (String)returnData;
        // 当前记录行
        int row = this.getModel().getEntryCurrentRowIndex("recalentity");
        // 当前业务对象
        DynamicObject bizObject = (DynamicObject)this.getModel().getValue("bizobject");
        // 数据模型
        String bizBillId = bizObject.getString("number");
        MainEntityType bizMainType = MetadataServiceHelper.getDataEntityType(bizBillId);
        IDataEntityProperty property = bizMainType.findProperty(fieldId);
        if(property != null) {
            // A property without a display name gets an empty name instead of failing.
            String displayName = property.getDisplayName() == null ? "" : property.getDisplayName().getLocaleValue();
            this.getModel().setValue("bizfield", fieldId, row);
            this.getModel().setValue("bizfieldname", displayName, row);
        }
    }

    /**
     * 说明：加载分录字段名称
     * @param model
     * @param view
     */
    private void loadEntryCaption(IDataModel model, IFormView view) {
        // Names in the sub-entries are rebuilt from metadata on each load so they follow the
        // current language and current field captions. Any exception is shown as an error
        // notification instead of stopping the form from opening.
        try {
            DynamicObject bizObject = (DynamicObject)model.getValue("bizobject");
            if(bizObject == null) {
                return;
            }
            
            // 单据页签选项
            this.setRefEntityControlItems();
            
            // 数据模型
            String bizBillId = bizObject.getString("number");
            MainEntityType bizMainType = MetadataServiceHelper.getDataEntityType(bizBillId);
            
            // 单据实体循环
            DynamicObjectCollection refEntityCollection = model.getEntryEntity("refentity");
            if(refEntityCollection != null && !refEntityCollection.isEmpty()) {
                for(DynamicObject refEntityRow : refEntityCollection) {
                    // 缓存单据字段Map
                    DynamicObject refEntityObj = refEntityRow.getDynamicObject("refentitykey");
                    if(CommonUtils.isNull(refEntityObj)) {
                        continue;
                    }
                    String refEntityId = refEntityObj.getString("number");
                    MainEntityType refMainType = MetadataServiceHelper.getDataEntityType(refEntityId);
                    // Per refentity row, maps each field key to its name: header fields by plain
                    // name, entry fields by "entry.field". This is the same key scheme
                    // createFieldEntry stores, so saved keys resolve here.
                    Map<String, String> fieldMap = new HashMap<>(16);
                    Map<String, IDataEntityProperty> allFields = refMainType.getFields();
                    for(IDataEntityProperty field : allFields.values()) {
                        String fieldKey = field.getName();
                        String fieldKeyName = field.getDisplayName() == null ? "" : field.getDisplayName().getLocaleValue();
                        fieldMap.put(fieldKey, fieldKeyName);
                    }
                    Map<String, EntityType> allEntities = refMainType.getAllEntities();
                    for(EntityType entityType : allEntities.values()) {
                        String entryKey = entityType.getName();
                        if(!(entityType instanceof EntryType) || entryKey.endsWith("_lk")) {
                            continue;
                        }
                        // Missing entry or field captions fall back to an empty LocaleString, so a
                        // missing caption does not stop the name from being built.
                        LocaleString entryDisplayName = entityType.getDisplayName() == null ? new LocaleString() : entityType.getDisplayName();
                        Map<String, IDataEntityProperty> fields = entityType.getFields();
                        for(Map.Entry<String, IDataEntityProperty> entity : fields.entrySet()) {
                            String fieldKey = entity.getKey();
                            DynamicProperty findProperty = (DynamicProperty)refMainType.findProperty(fieldKey);
                            if(findProperty != null) {
                                // 实体编码 + 明细字段编码
                                fieldKey = entryKey + "." + fieldKey;
                                
                                // 实体名称 + 明细字段名称
                                LocaleString fieldName = findProperty.getDisplayName() == null ? new LocaleString() : findProperty.getDisplayName();
                                String fieldKeyName = entryDisplayName.getLocaleValue() + "." + fieldName.getLocaleValue();
                                fieldMap.put(fieldKey, fieldKeyName);
                            }
                        }
                    }
                    // 处理单据字段分录
                    DynamicObjectCollection fieldEntry = refEntityRow.getDynamicObjectCollection("fieldentity");
                    if(!CommonUtils.isNull(fieldEntry)) {
                        for(DynamicObject fieldEntryRow : fieldEntry) {
                            String fieldId = fieldEntryRow.getString("fieldkey");
                            // A stored key that no longer exists in the entity's metadata gets a
                            // null name.
                            fieldEntryRow.set("fieldname", fieldMap.get(fieldId));
                        }
                    }
                    // 处理业务字段分录
                    DynamicObjectCollection reCalEntry = refEntityRow.getDynamicObjectCollection("recalentity");
                    if(!CommonUtils.isNull(reCalEntry)) {
                        for(DynamicObject reCalEntryRow : reCalEntry) {
                            String fieldId = reCalEntryRow.getString("bizfield");
                            // Business field keys are resolved against the business object's type,
                            // not the row's entity, matching where bizFieldCallBack looked them
                            // up.
                            IDataEntityProperty property = bizMainType.findProperty(fieldId);
                            if(property != null) {
                                LocaleString displayName = property.getDisplayName();
                                reCalEntryRow.set("bizfieldname", displayName.getLocaleValue());
                            }
                        }
                    }
                }
                // The values were set straight on the row objects, so the three grids are
                // refreshed explicitly.
                view.updateView("refentity");
                view.updateView("fieldentity");
                view.updateView("recalentity");
            }
        } catch(Exception e) {
            this.getView().showErrorNotification(e.getMessage());
            return;
        } finally {
            // Runs on every exit, including the early return, so the name updates made while
            // loading never mark the bill as changed.
            model.setDataChanged(false);
        }
    }

    /**
     * 说明：设置实体分录选项集
     */
    private void setRefEntityControlItems() {
        // Finds the showtab combo among the grid's column controls, replaces its choices, and then
        // refreshes that column's format so the grid shows the new choices.
        EntryGrid entryGrid = this.getView().getControl("refentity");
        // 设置combobox控件的选项集
        entryGrid.getControls().forEach(ctl -> {
            if(ctl instanceof ComboEdit && "showtab".equals(ctl.getKey())) {
                ((ComboEdit)ctl).setComboItems(this.getComboItemsForComboEdit());
            }
        });
        // 更新
        entryGrid.updateColFmt("showtab");
    }

    /**
     * 说明：根据适用组织维度设置组织必录
     */
    private void setMustInputOfEntryOrg() {
        // SINGLE makes the org field required and GLOBAL makes it optional; any other scope value
        // leaves the current setting as it is.
        String orgScope = (String)this.getModel().getValue("orgscope");
        BasedataEdit orgControl = (BasedataEdit)this.getControl("org");
        if("SINGLE".equals(orgScope)) {
            orgControl.setMustInput(true);
        } else if("GLOBAL".equals(orgScope)) {
            orgControl.setMustInput(false);
        }
    }

    private void changeBizFieldName(IDataModel model, int rowIndex, String newValue) {
        // When the business field name is cleared, its key is also set to an empty string so a key
        // never stays without its name; non-empty names leave the key alone.
        if(newValue == null || newValue.isEmpty()) {
            model.setValue("bizfield", "", rowIndex);
        }
    }
}
