/*
 * Drives an invoice-plan bill page embedded in a parent bill page, where it edits the plan that
 * belongs to the parent's focused entry row. Plans are kept as serialized strings in a map in the
 * parent page cache, keyed by parent entry id. renderData clears the child model and fills it from
 * the focused row's plan, creating that plan through the helper on a miss. syncEntryToCache writes
 * the child model back into the map after entry field changes, row adds and deletes, and save,
 * submit or audit operations. Write operations must first pass a mutex check on the parent.
 * Toolbar enabling and form status follow the parent's billstatus, changestatus and validstatus,
 * plus the plan's own billstatus.
 */
package kd.mpscmm.msbd.expense.invoiceplan.formplugin;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.expense.common.helper.CacheRefreshHelper;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanMutexHelper;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanViewHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PropertyChangeHelper;

/**
 * Registered in initialize as the plan entry grid's bind listener and in registerListener as the
 * milepost field's F7 listener, so entryGridBindData and beforeF7Select receive only those
 * controls' events.
 */
public class InvoicePlanRecordFormPlugin extends AbstractBillPlugIn implements BeforeF7SelectListener, EntryGridBindDataListener {

    private static final Log log = LogFactory.getLog(InvoicePlanRecordFormPlugin.class);

    /* ==================== 按钮标识 ==================== */
    private static final String BTN_SAVE = "bar_save";
    /**
     * These bar_ keys name toolbar controls for setEnable and setVisible. Operations are matched
     * by separate keys such as save and submit, so renaming one set does not change the other.
     */
    private static final String BTN_SUBMIT = "bar_submit";
    private static final String BTN_UNSUBMIT = "bar_unsubmit";
    private static final String BTN_AUDIT = "bar_audit";
    private static final String BTN_UNAUDIT = "bar_unaudit";

    /* ==================== 子页面自定义操作 ==================== */
    private static final String BTN_NEWENTRY = "newentry";
    /**
     * Both entry keys are used twice: as operation keys in beforeDoOperation and isWriteOperation,
     * and as control keys hidden by applyPreviewMode.
     */
    private static final String BTN_DELETEENTRY = "deleteentry";

    @Override
    public void initialize() {
        IFormView view = this.getView();
        // 添加开票计划分录数据绑定监听
        EntryGrid entryGrid = view.getControl("invoiceplanentry");
        // With no grid in the layout nothing is registered, so entryGridBindData never runs and
        // milepost enabling happens only from afterBindData and afterAddRow.
        if (entryGrid != null) {
            entryGrid.addDataBindListener(this);
        }
    }

    /**
     * 嵌入模式下，按父页面焦点分录行从缓存渲染开票计划，并设置按钮状态
     */
    @Override
    public void afterBindData(EventObject e) {
        // A page counts as embedded only when its custom param billopen holds the string billopen;
        // a standalone open keeps the platform's default binding and buttons.
        if (isNotEmbedMode()) {
            return;
        }
        IFormView view=this.getView();
        // The base info field set is hidden only in embedded mode, because the header comes from
        // the parent's cached plan.
        view.setVisible(false, "fs_baseinfo");
        IFormView parentView = this.getParentView();
        // 取不到父页面时不处理
        if (parentView == null) {
            return;
        }
        // The parent page cache is the shared store: it holds the focus entry id and the
        // serialized plan map that every render and sync reads.
        IPageCache parentPageCache = parentView.getPageCache();
        // 获取当前焦点entryId
        String focusEntryId = parentPageCache.get("invoiceplan_focus_entryid");
        String cacheData = InvoicePlanViewHelper.getCacheData(parentPageCache);
        Map<String, String> cacheMap = InvoicePlanViewHelper.parseCacheMap(cacheData);

        String planStr = cacheMap.get(focusEntryId);
        // A hit is checked against the focus id as stored. With a focus row, renderData shows its
        // plan and initialises one on a miss; without one the page is just cleared.
        log.info("子页面afterBindData诊断: focusEntryId={}, hit={}", focusEntryId, planStr != null ? "YES" : "NO");
        if (StringUtils.isNotEmpty(focusEntryId)) {
            renderData(parentView, cacheData);
        } else {
            // Without a focus row the header fields and entry rows are wiped, so a previously
            // shown row's plan does not stay on screen.
            MainEntityType planEntityType = InvoicePlanViewHelper.getPlanEntityType();
            clearModelData(getModel(), planEntityType);
            view.updateView("invoiceplanentry");
        }

        // Runs after rendering so the rows just loaded are covered. With no focus row
        // isBillingPlanType returns false, and every row's milepost is disabled.
        setMilepostEnable();

        // 预览模式：隐藏所有操作按钮
        if (isPreviewMode()) {
            applyPreviewMode();
        } else {
            applyButtonStates();

        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        // The cast relies on the operation source being an AbstractOperate.
        AbstractOperate op = (AbstractOperate) args.getSource();
        String operateKey = op.getOperateKey();

        // [refreshplan] 从父页面缓存重新拉取最新数据渲染，不操作数据库，不需要互斥
        if ("refreshplan".equals(operateKey)) {
            handleRefreshPlan();
            // Cancelling stops the platform from running refreshplan itself; all of its work
            // happens in handleRefreshPlan.
            args.setCancel(true);
            return;
        }

        // The mutex check comes before the refresh flag, so a blocked newentry or deleteentry
        // never sets the flag.
        if (isWriteOperation(operateKey)) {
            String lockMsg = checkParentMutex();
            if (lockMsg != null) {
                args.setCancel(true);
                this.getView().showErrorNotification(lockMsg);
                return;
            }
        }

        // newentry/deleteentry 标记需要处理，由 afterAddRow/afterDeleteRow 同步缓存
        if (BTN_NEWENTRY.equals(operateKey) || BTN_DELETEENTRY.equals(operateKey)) {
            CacheRefreshHelper.markNeedRefresh(getView().getPageCache());
        }
    }

    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        EntryProp entryProp = e.getEntryProp();
        String entryName = entryProp.getName();
        // Runs for rows added to any entry, so a new plan row gets the same milepost state as the
        // others.
        setMilepostEnable();

        // isNeedRefresh stays true from a newentry or deleteentry operation until renderData or
        // handleRefreshPlan clears it, so rows added with no flag set are neither prefilled nor
        // synced.
        if (entryName.equals("invoiceplanentry") && CacheRefreshHelper.isNeedRefresh(this.getPageCache())) {
            handleNewEntryRow();
        }
    }


    @Override
    public void afterDeleteRow(AfterDeleteRowEventArgs e) {
        super.afterDeleteRow(e);
        int[] rowIndices = e.getRowIndexs();
        String entryName = e.getEntryProp().getName();

        if (entryName.equals("invoiceplanentry") && CacheRefreshHelper.isNeedRefresh(this.getPageCache())) {
            // The deleted indices are passed on, but the sync rewrites the whole plan from the
            // model, so deleted rows drop out simply because they are no longer in it.
            handleDeleteEntryRow(rowIndices);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        // 仅嵌入且非预览模式需要处理
        if (isNotEmbedMode() || isPreviewMode()) {
            return;
        }

        IFormView parentView = this.getParentView();
        if (parentView == null) {
            return;
        }

        // Only the listed operation keys are compared, exactly and case-sensitively, unlike
        // isWriteOperation.
        FormOperate source = (FormOperate) args.getSource();
        String opKey = source.getOperateKey();

        // 业务操作导致的状态变更：同步开票分录到父页面缓存后刷新按钮状态
        if ("save".equals(opKey) || "submit".equals(opKey) || "unsubmit".equals(opKey)
                || "audit".equals(opKey) || "unaudit".equals(opKey)) {

            // 保存/提交后：按操作结果重置当前开票计划数据实体状态
            if ("save".equals(opKey) || "submit".equals(opKey)) {
                OperationResult result = args.getOperationResult();
                Map<String, String> customData = (result != null) ? result.getCustomData() : null;
                // The reset depends on a flag that the save or submit operation puts in its
                // result's custom data. A missing result, missing map or any value other than
                // "true" leaves the entity state as it is.
                if (customData != null && "true".equals(customData.get("needResetInvoiceDataEntityState"))) {
                    InvoicePlanViewHelper.resetInvoicePlanDataEntityState(getModel().getDataEntity(true));
                }
            }

            // 将子页面 Model 中最新数据同步到父页面缓存，防止刷新后数据丢失
            IPageCache parentPageCache = parentView.getPageCache();
            // Runs after the state reset, so the plan written back carries the reset state.
            syncEntryToCache(parentView, parentPageCache);

            // 操作后刷新工具栏按钮状态
            applyButtonStates();
        }
    }

    /**
     * 功能描述：作用在明细行触发删除事件
     * 增量同步缓存
     * @param rowIndices 删除行的行索引数组
     */
    private void handleDeleteEntryRow(int[] rowIndices) {
        IFormView parentView = this.getParentView();
        if (parentView == null) {
            return;
        }
        // 兜底：若焦点行不存在则跳过同步
        long focusEntryId = resolveEntryIdFromModel();
        if (focusEntryId <= 0) {
            return;
        }
        IPageCache parentCache = parentView.getPageCache();
        // 增量同步：将子页面 Model 当前 entries 写回父页面缓存
        syncEntryToCache(parentView, parentCache);
    }

    /**
     * 【新增】：弹窗内操作，作用在明细行触发新增事件
     * 将当前focusEntryId对应的单据明细行的wbs值和项目值自动填充到新增行
     */
    private void handleNewEntryRow() {
        IFormView parentView = this.getParentView();
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        IDataModel model = this.getModel();
        IFormView view = getView();

        // 新增行前增加兜底，若没有选择单据分录行，则不处理
        long focusEntryId = resolveFocusEntryId(parentView);
        if (focusEntryId <= 0) {
            this.getView().showMessage(ResManager.loadKDString("请先选择物料明细行。", "InvoicePlanHandlePlugin_002",
                    "mpscmm-msbd-expense", new Object[0]));
            return;
        }

        // 动态解析单据分录key
        String billEntryKey = resolveBillEntryKey(parentView);

        // 回显当前focusEntryId对应单据明细行的wbs值和项目值给新增行
        IPageCache childPageCache = this.getView().getPageCache();
        // stopChange makes propertyChanged return early for the two setValue calls below. They
        // therefore neither trigger per-field syncs nor run the rate or prepayment handlers, and a
        // single sync runs after release instead.
        PropertyChangeHelper.stopChange(childPageCache);
        try {
            // 赋值期间暂停属性变更联动
            int insertRowIndex = model.getEntryRowCount("invoiceplanentry") - 1;
            DynamicObjectCollection entryEntity = parentModel.getEntryEntity(billEntryKey);
            // The loop stops at the first parent row whose id matches. If none matches, the new
            // row keeps empty wbs and project but is still synced below.
            for (DynamicObject row : entryEntity) {
                if (row.getLong("id") == focusEntryId) {
                    model.setValue("wbs", row.get("wbs"), insertRowIndex);
                    model.setValue("project", row.get("project"), insertRowIndex);
                    break;
                }
            }
        } finally {
            PropertyChangeHelper.release(childPageCache);
        }
        // 属性变更之后要做视图刷新
        view.updateView("invoiceplanentry");

        // 增量插入：将新增行同步到父页面缓存
        IPageCache parentCache = parentView.getPageCache();
        syncEntryToCache(parentView, parentCache);
    }

    /**
     * 功能描述：在弹窗中处理刷新页面事件
     */
    private void handleRefreshPlan() {
        // Any exception is only logged, so a refresh on an expired page leaves the child page
        // unchanged and shows no error.
        try {
            IFormView parentView = getParentView();
            if (parentView == null) {
                return;
            }
            IPageCache parentViewPageCache = parentView.getPageCache();
            String cacheData = InvoicePlanViewHelper.getCacheData(parentViewPageCache);

            // With a focus row renderData also runs on an empty cache, so the row's plan is
            // initialised there.
            if (StringUtils.isNotEmpty(cacheData) || resolveFocusEntryId(parentView) > 0) {
                renderData(parentView, cacheData);
            } else {
                // renderData is skipped in this branch, so the refresh flag must be cleared here
                // as well.
                CacheRefreshHelper.clearNeedRefresh(getView().getPageCache());
                MainEntityType planEntityType = InvoicePlanViewHelper.getPlanEntityType();
                clearModelData(getModel(), planEntityType);
                getView().updateView("invoiceplanentry");
            }
            // 刷新数据后按钮状态同步更新
            applyButtonStates();
        } catch (Exception ex) {
            log.error("[refreshplan] 失败(页面可能已过期), error={}", ex.getMessage());
        }
    }


    /**
     * 明细行常规属性值变更处理
     *
     * @param e 属性变更事件参数
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        IFormView parentView = this.getParentView();
        // 联动已暂停、非嵌入模式或无父页面时不处理
        if (PropertyChangeHelper.isStopChange(this.getPageCache()) || isNotEmbedMode() || parentView == null) {
            return;
        }

        String propName = e.getProperty().getName();
        IDataEntityProperty prop = getModel().getDataEntityType().getAllFields().get(propName);
        // Fields are looked up in the model's own type. Only fields of the plan entry go on, so
        // header field changes are not synced from here.
        if (prop == null || !"invoiceplanentry".equals(prop.getParent().getName())) {
            return;
        }

        ChangeData[] valueSet = e.getChangeSet();

        if ("invoicerate".equals(propName)) {
            handleInvoiceRateChange(valueSet);
        }

        if ("isprepayment".equals(propName)) {
            handlePrepaymentChange(valueSet);
        }
        // 字段变更统一兜底：将子页面 Model 最新数据同步到父页面缓存
        IPageCache parentPageCache = parentView.getPageCache();
        // This runs even after a rate change was reverted, so the cache then receives the restored
        // old rate and the unchanged amounts.
        syncEntryToCache(parentView, parentPageCache);
    }

    /**
     * 处理开票比例变更(校验比例之和 + 计算各分录开票金额)
     * <p>
     * 比例之和超过100%时提示并还原为原值
     */
    private void handleInvoiceRateChange(ChangeData[] valueSet) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        DynamicObjectCollection pageEntryColl = model.getEntryEntity("invoiceplanentry");
        // A missing total is treated as zero, so the amounts are computed against zero rather than
        // failing.
        BigDecimal amountAndTax = (BigDecimal) model.getValue("amountandtax");
        if (amountAndTax == null) {
            amountAndTax = BigDecimal.ZERO;
        }
        // 币别
        DynamicObject currency = (DynamicObject) model.getValue("currency");
        // 金额精度
        int amtPrecision = InvoicePlanViewHelper.getCurrencyPrecision(currency, "amtprecision");
        // 【校验开票比例之和】超100%时取消修改并还原值
        for (ChangeData cd : valueSet) {
            int rowIndex = cd.getRowIndex();

            Object newRateObj = cd.getNewValue();
            BigDecimal newRate = (newRateObj instanceof BigDecimal) ? (BigDecimal) newRateObj : null;
            if (newRate != null) {
                // validateRateSum receives all rows, the new rate and its row index. A non-null
                // result is treated as exceeding 100% and is shown as the total percentage in the
                // message.
                BigDecimal rateSum = InvoicePlanViewHelper.validateRateSum(pageEntryColl, newRate, rowIndex);
                if (rateSum != null) {
                    view.showMessage(ResManager.loadKDString("开票比例总和已达{0}%，不能超过100%。", "InvoicePlanRecordFormPlugin_001",
                            "mpscmm-msbd-expense", new Object[]{rateSum}));
                    Object oldRateObj = cd.getOldValue();
                    BigDecimal oldRate = (oldRateObj instanceof BigDecimal) ? (BigDecimal) oldRateObj : BigDecimal.ZERO;
                    // The old rate is written straight onto the changed row entity rather than
                    // through model.setValue. An old value that is not a BigDecimal is restored as
                    // zero.
                    cd.getDataEntity().set("invoicerate", oldRate);
                    view.updateView("invoiceplanentry");
                    // Returns at the first row that goes over the limit, so later change entries
                    // and the amount recalculation below are skipped.
                    return;
                }
            }
        }

        // 【计算开票金额】尾数调整法：最后一笔开票金额 = 价税合计总和 - 非最后一笔开票金额之和。
        List<DynamicObject> entryRows = new ArrayList<>();
        List<BigDecimal> rateList = new ArrayList<>();
        for (DynamicObject entry : pageEntryColl) {
            entryRows.add(entry);
            rateList.add(entry.getBigDecimal("invoicerate"));
        }
        // 计算完各个开票金额之后，赋值各个分录的开票金额
        List<BigDecimal> amounts = InvoicePlanViewHelper.calcInvoiceAmountsWithTailAdjustment(amountAndTax, rateList, amtPrecision);
        // Amounts are matched to rows by position, so the helper must return one amount per rate,
        // in entry order.
        for (int i = 0; i < entryRows.size(); i++) {
            entryRows.get(i).set("invoiceamount", amounts.get(i));
        }
        view.updateView("invoiceplanentry");

    }

    /**
     * 处理是否预收变更：按新值设置分录锁定标识
     */
    private void handlePrepaymentChange(ChangeData[] valueSet) {
        IDataModel model = this.getModel();
        IFormView view = this.getView();
        IPageCache childPageCache = this.getView().getPageCache();
        // Pauses change handling so the islocked writes do not re-enter propertyChanged; that pass
        // syncs once after this method returns.
        PropertyChangeHelper.stopChange(childPageCache);
        try {
            for (ChangeData cd : valueSet) {
                int rowIndex = cd.getRowIndex();
                Boolean isPrepayment = (Boolean) cd.getNewValue();
                // The lock flag is the inverse of the new value: a prepayment row is unlocked and
                // a non-prepayment row is locked.
                model.setValue("islocked", !isPrepayment, rowIndex);
            }
        } finally {
            PropertyChangeHelper.release(childPageCache);
        }
        view.updateView("invoiceplanentry");
    }

    /**
     * 同步子页面分录到父页面缓存(请保证当前子页面视图对象只操作当前缓存的开票计划分录)
     */
    private void syncEntryToCache(IFormView parentView, IPageCache parentViewPageCache) {
        String cacheData = InvoicePlanViewHelper.getCacheData(parentViewPageCache);
        // An absent map is never created here, so a plan reaches the cache first through
        // renderData's initialisation; until then edits stay only in the model.
        if (StringUtils.isEmpty(cacheData)) {
            return;
        }
        // Taking bizbillentryid first keeps the plan under the entry it was loaded for, even if
        // the parent's focus has moved since.
        long focusEntryId = resolveEntryIdFromModel();
        if (focusEntryId <= 0) {
            return;
        }
        Map<String, String> cacheMap = InvoicePlanViewHelper.parseCacheMap(cacheData);
        try {
            IDataModel model = this.getModel();
            model.updateCache();

            DynamicObject dataEntity = model.getDataEntity(true);

            String planStr = InvoicePlanViewHelper.serializePlan(dataEntity);
            // Only this entry's key is replaced; the plans of other parent rows stay as they were
            // parsed.
            cacheMap.put(String.valueOf(focusEntryId), planStr);
            String updatedCache = SerializationUtils.toJsonString(cacheMap);
            InvoicePlanViewHelper.refreshAllCache(parentView, updatedCache);

        } catch (Exception ex) {
            // Failures are logged and swallowed, so the triggering event continues and the cache
            // keeps its previous content.
            log.error("增量同步开票计划分录到缓存失败, entryId=" + focusEntryId, ex);
        }
    }

    /**
     * 按开票计划类型控制各分录里程碑字段是否可编辑
     */
    private void setMilepostEnable() {
        IFormView view = this.getView();
        // Milepost is editable only when the focused parent row's billingplantype is A; any other
        // type, or no focus row, disables it on every row.
        boolean enable = isBillingPlanType("A");
        int rowCount = this.getModel().getEntryRowCount("invoiceplanentry");
        for (int i = 0; i < rowCount; i++) {
            view.setEnable(enable, i, "milepost");
        }
    }

    private void clearModelData(IDataModel model, MainEntityType planEntityType) {
        model.updateCache();
        DynamicObject targetEntity = model.getDataEntity(true);

        // Field keys come from the plan entity type but are set on the model's entity, so both
        // must share the same header keys.
        for (String fieldKey : planEntityType.getAllFields().keySet()) {
            IDataEntityProperty prop = planEntityType.getAllFields().get(fieldKey);
            if (prop == null) {
                continue;
            }
            IDataEntityType parent = prop.getParent();
            // Fields with no parent or belonging to the plan entry are skipped; entry data is
            // removed all at once below.
            if (parent == null || "invoiceplanentry".equals(parent.getName())) {
                continue;
            }
            targetEntity.set(fieldKey, null);
        }
        // Deleting the rows afterwards leaves the model with a blank header and no entry rows,
        // which fillEntryFromPlan relies on.
        model.deleteEntryData("invoiceplanentry");
    }

    /**
     * 动态控制工具栏按钮状态
     * <p>
     * 父单据已审核且不在变更中时可用；销售合同还要求生效状态为 B。
     */
    private void applyButtonStates() {
        IFormView view = this.getView();
        IFormView parentView = this.getParentView();
        if (parentView == null) {
            return;
        }
        IDataModel parentModel = parentView.getModel();
        String entityName = parentModel.getDataEntityType().getName();
        // Example: a sales contract with billstatus C, changestatus A and validstatus B enables
        // the buttons; the same contract with another validstatus disables them. Other parent
        // types need only C and a changestatus other than B.
        boolean isContract =
                "conm_salcontract".equalsIgnoreCase(entityName);
        boolean isBillAudited = "C".equals(getStringValue(parentModel, "billstatus"));
        boolean isNotChange = !"B".equals(getStringValue(parentModel, "changestatus"));
        boolean fullEditable = isContract
                ? isBillAudited && isNotChange && "B".equals(getStringValue(parentModel, "validstatus"))
                : isBillAudited && isNotChange;

        // 编辑类按钮通过 setEnable 控制
        view.setEnable(fullEditable, BTN_SAVE, BTN_SUBMIT, BTN_UNSUBMIT, BTN_AUDIT, BTN_UNAUDIT);
    }

    /**
     * 安全获取 IDataModel 的字符串字段值
     */
    private static String getStringValue(IDataModel model, String fieldKey) {
        Object value = model.getValue(fieldKey);
        // Turning null into an empty string lets every status comparison simply return false
        // instead of failing.
        return value != null ? value.toString() : "";
    }

    /**
     * 校验焦点单据分录的开票计划类型是否为指定类型
     */
    private boolean isBillingPlanType(String expectedType) {
        IFormView parentView = this.getParentView();
        if (parentView == null) {
            return false;
        }
        long focusEntryId = resolveFocusEntryId(parentView);
        if (focusEntryId <= 0) {
            return false;
        }
        String billEntryKey = resolveBillEntryKey(parentView);
        // The parent entry key comes from the page cache and defaults to billentry, so parents
        // with different entry keys are supported.
        DynamicObjectCollection entries = parentView.getModel().getEntryEntity(billEntryKey);
        if (entries == null) {
            return false;
        }
        for (DynamicObject entry : entries) {
            if (entry.getLong("id") == focusEntryId) {
                // The first row with a matching id decides the result; a focus id with no matching
                // row returns false.
                return expectedType.equals(entry.getString("billingplantype"));
            }
        }
        return false;
    }

    private boolean isNotEmbedMode() {
        IFormView view=this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        // The cast expects a String custom param; with no param the result is null, and the page
        // counts as not embedded.
        String customParam = (String)formShowParameter.getCustomParam("billopen");
        return !"billopen".equals(customParam);
    }

    private boolean isPreviewMode() {
        FormShowParameter param = this.getView().getFormShowParameter();
        // Only the string "true" enables preview; a Boolean true param does not match this equals
        // call.
        return param != null && "true".equals(param.getCustomParam("previewmode"));
    }

    /**
     * 预览模式：将子页面隐藏所有操作按钮，并切换到只读查看态。
     */
    private void applyPreviewMode() {
        IFormView view = this.getView();
        // 隐藏保存/提交/审核/撤销按钮
        view.setVisible(false, BTN_SAVE, BTN_SUBMIT, BTN_AUDIT, BTN_UNSUBMIT, BTN_UNAUDIT);
        // 隐藏新增行/删除行
        view.setVisible(false, BTN_NEWENTRY, BTN_DELETEENTRY);
        // 切换到 VIEW 态
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        BillShowParameter showParam = (BillShowParameter) view.getFormShowParameter();
        // The pending setFormStatus action is removed before the VIEW one is added, and the show
        // parameter is updated too, so the client action and the server-side status agree.
        proxy.removeAction("setFormStatus");
        showParam.setBillStatus(BillOperationStatus.VIEW);
        proxy.addAction("setFormStatus", BillOperationStatus.VIEW.getValue());
    }

    /**
     * 获取父页面句柄
     */
    private IFormView getParentView() {
        IFormView view = this.getView();
        FormShowParameter formShowParameter = view.getFormShowParameter();
        String parentPageId = formShowParameter.getParentPageId();
        if (StringUtils.isEmpty(parentPageId)) {
            return null;
        }
        // Returns null when the page has no parent page id, and every caller checks for that null.
        return view.getViewNoPlugin(parentPageId);
    }

    /**
     * 从 Model 中获取 focusEntryId（优先）或从父页面缓存获取
     */
    private long resolveEntryIdFromModel() {
        Object entryId = this.getModel().getValue("bizbillentryid");
        // Only a positive Long counts. A zero, a null or a value of another type falls back to the
        // parent's focus id, or to 0 when there is no parent.
        if (entryId instanceof Long && (Long) entryId > 0) {
            return (Long) entryId;
        }
        IFormView parentView = getParentView();
        return parentView != null ? resolveFocusEntryId(parentView) : 0L;
    }

    /**
     * 从父页面缓存获取当前焦点entryId
     */
    private long resolveFocusEntryId(IFormView parentView) {
        String focusEntryIdStr = parentView.getPageCache().get("invoiceplan_focus_entryid");
        // An empty value gives 0, which every caller treats as no focus row.
        if (StringUtils.isNotEmpty(focusEntryIdStr)) {
            return Long.parseLong(focusEntryIdStr);
        }
        return 0L;
    }

    /**
     * 动态解析单据分录key，缓存未设置时默认为 "billentry"
     */
    private String resolveBillEntryKey(IFormView parentView) {
        // The parent may store its entry key in its page cache; without it the key billentry is
        // used.
        String billEntryKey = parentView.getPageCache().get("invoiceplan_billentrykey");
        if (StringUtils.isEmpty(billEntryKey)) {
            billEntryKey = "billentry";
        }
        return billEntryKey;
    }

    private void renderData(IFormView parentView, String cacheData) {
        try {
            IDataModel model=this.getModel();
            IFormView view=this.getView();
            IPageCache pageCache=view.getPageCache();

            // 刷新时清除标记并清空当前开票计划，防止空数据残留
            CacheRefreshHelper.clearNeedRefresh(pageCache);
            MainEntityType planEntityType=InvoicePlanViewHelper.getPlanEntityType();
            // Clearing happens before the focus check, so the early returns below always leave an
            // empty page rather than stale data.
            clearModelData(model, planEntityType);

            // 获取当前焦点entryId
            long focusEntryId = resolveFocusEntryId(parentView);

            if (focusEntryId <= 0) {
                log.info("[renderData] 无焦点行");
                view.updateView("invoiceplanentry");
                return;
            }

            Map<String, String> cacheMap = InvoicePlanViewHelper.parseCacheMap(cacheData);
            // The key is the id converted back to a string, so a cached focus id with leading
            // zeros would not match.
            String planStr = cacheMap.get(String.valueOf(focusEntryId));

            // 延迟初始化：缓存未命中时自动初始化
            if (StringUtils.isEmpty(planStr)) {
                InvoicePlanViewHelper.initPlanCacheByEntryId(
                        parentView, String.valueOf(focusEntryId),
                        parentView.getModel(), resolveBillEntryKey(parentView));
                // The init call writes into the parent cache, so the map is read again from the
                // parent; the cacheData argument is stale by then.
                planStr = InvoicePlanViewHelper.parseCacheMap(
                        InvoicePlanViewHelper.getCacheData(parentView.getPageCache()))
                        .get(String.valueOf(focusEntryId));
            }

            if (StringUtils.isEmpty(planStr)) {
                // 没有开票计划，保持页面空状态
                log.info("[renderData] 无plan, focusEntryId={}", focusEntryId);
                view.updateView("invoiceplanentry");
                return;
            }

            // 反序列化并渲染数据
            DynamicObject planRecord = InvoicePlanViewHelper.deserializePlan(planStr, InvoicePlanViewHelper.getPlanEntityType());
            if (planRecord == null) {
                log.error("渲染开票计划数据失败, focusEntryId={}", focusEntryId);
                view.updateView("invoiceplanentry");
                return;
            }

            // 用反序列化数据填充子页面 Model（表头 + 表体 + 视图刷新）
            Map<String, IDataEntityProperty> allFields = planEntityType.getAllFields();
            DynamicObject targetEntity = model.getDataEntity(true);
            // The header goes first because its fill also sets the id and rebuilds the entity
            // state before the entry rows are added.
            List<String> headerFields = fillHeaderFromPlan(planRecord, targetEntity, allFields);
            fillEntryFromPlan(planRecord, model, allFields);

            view.updateView("invoiceplanentry");
            // Each filled header field is refreshed on its own, since the updateView call above
            // covers only the plan entry grid.
            for (String fieldKey : headerFields) {
                view.updateView(fieldKey);
            }

            // 用开票计划的 billstatus 控制页面状态
            setPlanBillOperationStatus(planRecord.getString("billstatus"));
        } catch (Exception e) {
            // Any exception is logged and swallowed, so the page stays in whatever partly filled
            // state it reached.
            log.error("渲染开票计划数据失败", e);
        }
    }

    /**
     * 表头属性值填充(反序列化后)
     *
     * @return 已填充的表头字段key
     */
    private List<String> fillHeaderFromPlan(DynamicObject planRecord, DynamicObject targetEntity,
                                            Map<String, IDataEntityProperty> allFields) {
        List<String> headerFields = new ArrayList<>(16);
        // 用plan 的 pk 覆盖 model 的 id
        Object planPk = planRecord.getPkValue();
        if (planPk != null) {
            // Copying the plan's primary key makes the model refer to the same record as the
            // cached plan.
            targetEntity.set("id", planPk);
        }

        // The state rebuild receives the plan's header and entry table names.
        InvoicePlanViewHelper.rebuildDataEntityState(planRecord, targetEntity,
                "t_msbd_invoiceplan", "t_msbd_invoiceplanentry");

        for (Map.Entry<String, IDataEntityProperty> fieldEntry : allFields.entrySet()) {
            IDataEntityProperty prop = fieldEntry.getValue();
            if (prop == null) {
                continue;
            }
            IDataEntityType parent = prop.getParent();
            if (parent == null || "invoiceplanentry".equals(parent.getName())) {
                continue;
            }
            String fieldKey = fieldEntry.getKey();
            // Every header field is copied, including ones that are null in the plan; each key is
            // collected so renderData can refresh it.
            targetEntity.set(fieldKey, planRecord.get(fieldKey));
            headerFields.add(fieldKey);
        }
        return headerFields;
    }

    private void fillEntryFromPlan(DynamicObject planRecord, IDataModel model,
                                   Map<String, IDataEntityProperty> allFields) {
        // ===== 表体数据 =====
        DynamicObjectCollection planEntryColl = planRecord.getDynamicObjectCollection("invoiceplanentry");
        // A plan with no entry rows leaves the grid empty, as clearModelData already removed the
        // old rows.
        if (planEntryColl == null || planEntryColl.isEmpty()) {
            return;
        }
        DynamicObjectCollection targetEntryEntity = model.getEntryEntity("invoiceplanentry");
        // 仅在目标分录为空时填充
        if (!targetEntryEntity.isEmpty()) {
            return;
        }

        for (int i = 0; i < planEntryColl.size(); i++) {
            DynamicObject targetRow = targetEntryEntity.addNew();
            DynamicObject source = planEntryColl.get(i);
            Object entryPk = source.getPkValue();
            if (entryPk != null) {
                // Each row keeps its primary key from the plan, so later syncs serialize the same
                // entry ids.
                targetRow.set("id", entryPk);
            }

            for (Map.Entry<String, IDataEntityProperty> fieldEntry : allFields.entrySet()) {
                IDataEntityProperty fieldProp = fieldEntry.getValue();
                if (fieldProp == null || !"invoiceplanentry".equals(fieldProp.getParent().getName())) {
                    continue;
                }
                String fieldKey = fieldEntry.getKey();
                if ("milepost".equals(fieldKey)) {
                    log.info("开票计划页面渲染--反序列化后--里程碑信息 {}", source.get(fieldKey));
                }
                // Every field of the plan entry is copied into the new row, whether or not the
                // source value is null.
                targetRow.set(fieldKey, source.get(fieldKey));
            }
        }

    }

    private void setPlanBillOperationStatus(String planStatus) {
        IFormView view = this.getView();
        IClientViewProxy proxy = view.getService(IClientViewProxy.class);
        BillShowParameter showParam = (BillShowParameter) view.getFormShowParameter();
        IFormView parentView = getParentView();
        if (parentView == null) {
            return;
        }
        String parentChangeStatus = getStringValue(parentView.getModel(), "changestatus");
        // Preview mode or a parent under change (changestatus B) forces VIEW, whatever the two
        // bill statuses are.
        if (isPreviewMode() || "B".equalsIgnoreCase(parentChangeStatus)) {
            proxy.removeAction("setFormStatus");
            showParam.setBillStatus(BillOperationStatus.VIEW);
            proxy.addAction("setFormStatus", BillOperationStatus.VIEW.getValue());
            return;
        }

        String parentBillStatus = getStringValue(parentView.getModel(), "billstatus");
        proxy.removeAction("setFormStatus");

        // 父单据已审核时按开票计划状态，否则按父单据状态
        String referenceStatus = "C".equals(parentBillStatus) ? planStatus : parentBillStatus;

        if ("C".equals(referenceStatus)) {
            showParam.setBillStatus(BillOperationStatus.AUDIT);
            proxy.addAction("setFormStatus", BillOperationStatus.AUDIT.getValue());
        } else if ("B".equals(referenceStatus)) {
            showParam.setBillStatus(BillOperationStatus.SUBMIT);
            proxy.addAction("setFormStatus", BillOperationStatus.SUBMIT.getValue());
        } else {
            showParam.setBillStatus(BillOperationStatus.EDIT);
            proxy.addAction("setFormStatus", BillOperationStatus.EDIT.getValue());
        }
    }

    @Override
    public void registerListener(EventObject e) {
        IFormView view = getView();
        // 添加里程碑F7查询监听
        BasedataEdit milepostF7 = view.getControl("milepost");
        if (milepostF7 != null) {
            // A null control means the layout has no milepost field, and no F7 filtering is
            // registered.
            milepostF7.addBeforeF7SelectListener(this);
        }
    }

    /**
     * 里程碑F7按分录项目过滤
     */
    @Override
    public void beforeF7Select(BeforeF7SelectEvent beforeF7SelectEvent) {
        // 过滤条件：里程碑所属项目等于分录项目ID
        String fieldKey = beforeF7SelectEvent.getProperty().getName();
        // Any property other than milepost is ignored, even though the listener is registered only
        // on milepost.
        if (!"milepost".equals(fieldKey)) {
            return;
        }
        int rowIndex = beforeF7SelectEvent.getRow();
        // The project is read from the row the F7 opened on; with no project or a non-positive id
        // the lookup stays unfiltered.
        DynamicObject project = (DynamicObject) this.getModel().getValue("project", rowIndex);
        if (project == null) {
            return;
        }
        long projectId = project.getLong("id");
        if (projectId <= 0) {
            return;
        }
        // The filter compares the projectnum field with the project's numeric id.
        beforeF7SelectEvent.addCustomQFilter(new QFilter("projectnum", "=", projectId));
    }

    /**
     * 分录数据绑定时刷新里程碑字段可编辑性
     */
    @Override
    public void entryGridBindData(EntryGridBindDataEvent e) {
        // The grid rebinds after view updates, so milepost enabling is reapplied to every row each
        // time.
        setMilepostEnable();
    }

    /**
     * 是否为写操作
     */
    private boolean isWriteOperation(String operateKey) {
        // Matching ignores case. refreshplan is not a write operation, so it runs without the
        // mutex check.
        return "save".equalsIgnoreCase(operateKey)
                || "submit".equalsIgnoreCase(operateKey)
                || "unsubmit".equalsIgnoreCase(operateKey)
                || "audit".equalsIgnoreCase(operateKey)
                || "unaudit".equalsIgnoreCase(operateKey)
                || BTN_DELETEENTRY.equalsIgnoreCase(operateKey)
                || BTN_NEWENTRY.equalsIgnoreCase(operateKey);
    }

    /**
     * 校验父页面互斥锁是否可写，不可写时返回提示信息
     */
    private String checkParentMutex() {
        if (isNotEmbedMode()) {
            return null;
        }
        IFormView parentView = getParentView();
        if (parentView == null) {
            return null;
        }
        IDataModel parentModel = parentView.getModel();
        // The code takes a true result as write access granted, and the operation then proceeds.
        boolean locked = InvoicePlanMutexHelper.require(parentView, parentModel);
        if (locked) {
            return null;
        }
        String lockUserId = InvoicePlanMutexHelper.getLockUserId(parentModel);
        // Without a request context the current user is an empty string, so any known lock holder
        // blocks the operation.
        String currentUserId = RequestContext.get() == null ? "" : RequestContext.get().getUserId();
        // A null lock holder, or a lock held by the current user, lets the operation proceed even
        // though require returned false.
        if (lockUserId != null && !currentUserId.equals(lockUserId)) {
            String lockUserName = getUserName(lockUserId);
            return ResManager.loadKDString("{0}正在编辑该记录，请稍后再试或联系系统管理员。",
                    "InvoicePlanRecordFormPlugin_002",
                    "mpscmm-msbd-expense",
                    new Object[]{lockUserName});
        }
        return null;
    }

    /**
     * 获取用户姓名
     */
    private String getUserName(String userId) {
        try {
            // A non-numeric id throws NumberFormatException, which is caught; both that case and a
            // missing user fall back to showing the raw id.
            DynamicObject user = UserServiceHelper.getUserInfoByID(Long.valueOf(userId), "name");
            if (user == null) {
                return userId;
            }
            return user.getString("name");
        } catch (Exception e) {
            log.error("获取用户信息出错", e);
            return userId;
        }
    }


}
