/*
 * Keeps an embedded invoice-plan sub-form in step with the rows of the "billentry" grid on sales
 * orders, sales contracts and their change bills. The plan panel is shown only for bills whose
 * business type number is "250", and only while the focused row's plan type is "A". The focused
 * row's entry id is kept in the page cache under "invoiceplan_focus_entryid". afterBindData, row
 * clicks, row adds, row deletes and successful operations move that focus, fill the plan cache and
 * then open or refresh the sub-form. Programmatic writes to the plan-type field are wrapped in
 * PropertyChangeHelper.stopChange/release, so that propertyChanged ignores them. Before save,
 * submit or audit, the cached plan data ("invoiceplan_result") is passed to the operation as
 * option variable "invoiceplan_option_cache".
 */
package kd.mpscmm.msbd.expense.invoiceplan.formplugin;

import java.util.Collections;
import java.util.EventObject;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import kd.bos.bill.AbstractBillPlugIn;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.ImportDataEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Audit;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.Submit;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.EntryGridBindDataEvent;
import kd.bos.form.control.events.EntryGridBindDataListener;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.control.events.SelectRowsEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.bill.BillModel;
import kd.bos.util.StringUtils;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanBotpHelper;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanChangeHelper;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanMutexHelper;
import kd.mpscmm.msbd.expense.invoiceplan.servicehelper.InvoicePlanViewHelper;
import kd.mpscmm.msbd.pricemodel.business.helper.PropertyChangeHelper;

/**
 * 开票计划处理界面插件
 * **/
public class InvoicePlanHandlePlugin extends AbstractBillPlugIn
		implements SelectRowsEventListener, RowClickEventListener, EntryGridBindDataListener {

	/**
	 * Writes the diagnostic lines from afterBindData, beforeDoOperation and the focus helpers.
	 */
	private static final Log log = LogFactory.getLog(InvoicePlanHandlePlugin.class);
	/**
	 * Business type number compared case-insensitively by isNotProjectSalBizType. Any other
	 * number, or a missing business type (read as ""), makes most handlers return early.
	 */
	private static final String BIZTYPE_PROJECT_NUMBER = "250";

	/**
	 * Entity names checked by getBizType and isChangeOrder. The two "xs" names are the ones
	 * treated as change bills.
	 */
	private static final String ENTITY_SAL_ORDER = "sm_salorder";
	private static final String ENTITY_XS_SAL_ORDER = "sm_xssalorder";
	private static final String ENTITY_SAL_CONTRACT = "conm_salcontract";
	private static final String ENTITY_XS_SAL_CONTRACT = "conm_xsalcontract";

	/**
	 * 返回页面容器标识
	 **/
	protected String getContainerKey() {
		// Container that showPlanForm targets when it opens the sub-form in-container.
		return "invoiceplanpanel";
	}

	/**
	 * 返回表单单据体标识
	 **/
	protected String getListenEntryKey() {
		// Entry key used for every row lookup, listener registration and plan-cache initialisation
		// in this class. Overridable, along with the container and panel keys.
		return "billentry";
	}

	/**
	 * 返回开票计划面板标识
	 **/
	protected String getPanelKey() {
		// Panel whose visibility is toggled by nearly every handler here.
		return "invoiceplanadvconap";
	}

	@Override
	public void initialize() {
		// Registering the bind listener here makes entryGridBindData re-apply the plan-type locks
		// every time the grid rebinds its rows.
		IFormView view = this.getView();
		EntryGrid entryGrid = view.getControl(this.getListenEntryKey());
		if (entryGrid != null) {
			entryGrid.addDataBindListener(this);
		}
	}

	/**
	 * 当前单据是订单/合同变更单则返回true
	 **/
	protected boolean isChangeOrder() {
		// Change bills skip operation-time cache passing and the post-operation refresh. initCache
		// fills their cache from the source order, and showPlanForm opens their plan in preview
		// mode.
		String entityKey = getModel().getDataEntity().getDataEntityType().getName();
		return ENTITY_XS_SAL_ORDER.equalsIgnoreCase(entityKey) || ENTITY_XS_SAL_CONTRACT.equalsIgnoreCase(entityKey);
	}

	/**
	 * 是否不显示开票计划信息 从缓存中取出焦点单据体行，其开票计划类型为A则不隐藏(即显示开票计划信息)，否则隐藏
	 **/
	protected boolean isHiddenInvoicePlan() {
		// Decides by entry id, not by row index. It returns true (hidden) when there is no focus
		// id, no entry collection, or no row with that id. Example: focus "1001" on a row with
		// type "A" gives false (shown); the same row with type "B" or null gives true.
		String focusEntryIdStr = this.getPageCache().get("invoiceplan_focus_entryid");
		if (StringUtils.isEmpty(focusEntryIdStr)) {
			return true;
		}
		// The focus value is stored by cacheFocusEntryId as String.valueOf of a long, so it parses
		// back to the same id.
		long focusEntryId = Long.parseLong(focusEntryIdStr);
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity(this.getListenEntryKey());
		if (entryColl == null) {
			return true;
		}
		for (DynamicObject row : entryColl) {
			// 找到焦点对应的那一行
			if (row.getLong("id") == focusEntryId) {
				String type = (String) row.get("billingplantype");
				return !"A".equals(type);
			}
		}
		return true;
	}

	/**
	 * 业务类型编码不为250则返回true
	 **/
	private boolean isNotProjectSalBizType() {
		// A missing business type becomes "", so the bill counts as non-project.
		DynamicObject bizType = this.getBizType();
		String bizTypeNumber = bizType != null ? bizType.getString("number") : "";
		return !BIZTYPE_PROJECT_NUMBER.equalsIgnoreCase(bizTypeNumber);
	}

	/**
	 * 获取当前订单/合同的业务类型
	 **/
	private DynamicObject getBizType() {
		// Orders read "biztype" from the bill head. Contracts reach it through the "type" field,
		// and yield null when that is empty. Any other entity returns null.
		String entityKey = this.getModel().getDataEntity().getDataEntityType().getName();
		if (ENTITY_SAL_ORDER.equalsIgnoreCase(entityKey) || ENTITY_XS_SAL_ORDER.equalsIgnoreCase(entityKey)) {
			return (DynamicObject) this.getModel().getValue("biztype");
		} else if (ENTITY_SAL_CONTRACT.equalsIgnoreCase(entityKey)
				|| ENTITY_XS_SAL_CONTRACT.equalsIgnoreCase(entityKey)) {
			DynamicObject type = (DynamicObject) this.getModel().getValue("type");
			return type != null ? type.getDynamicObject("biztype") : null;
		}
		return null;
	}

	/**
	 * 判断指定行是否允许展示开票计划信息区域（开票计划类型必须为"A"）。
	 */
	protected boolean isEnabledForRow(int rowIndex) {
		// Index-based counterpart of isHiddenInvoicePlan. It is false for negative or out-of-range
		// indexes, and true only for plan type "A".
		if (rowIndex < 0) {
			return false;
		}
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity(this.getListenEntryKey());
		if (entryColl == null || rowIndex >= entryColl.size()) {
			return false;
		}
		DynamicObject row = entryColl.get(rowIndex);
		String billingPlanType = (String) row.get("billingplantype");
		return "A".equals(billingPlanType);
	}

	@Override
	public void registerListener(EventObject e) {
		// Row clicks drive entryRowClick, which moves the plan focus.
		IFormView view = getView();
		EntryGrid grid = view.getControl(this.getListenEntryKey());
		if (grid != null) {
			grid.addRowClickListener(this);
			grid.addSelectRowsListener(this);
		}
	}

	@Override
	public void afterBindData(EventObject e) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		// Ids are generated first because the focus key and the plan cache are keyed by entry id.
		DynamicObject dataEntity = model.getDataEntity(true);
		InvoicePlanViewHelper.genPKValue(dataEntity);// 生成数据包ID
		// Runs before the business-type check, so non-project bills still get plan type locked and
		// cleared on rows whose shipment/invoice is blank or "A".
		this.setBillingPlanTypeEnable(view, model, -1);//按发货/开票锁定各分录行的开票计划类型
		if (isNotProjectSalBizType()) {
			view.setVisible(false, this.getPanelKey());
			return;
		}
		// The mutex is requested only for project bills, after the early return above.
		requireInvoicePlanMutex(view, model);
		IPageCache pageCache = this.getPageCache();
		// 获取整个单据体集合
		DynamicObjectCollection entryColl = model.getEntryEntity(this.getListenEntryKey());
		if (entryColl == null || entryColl.isEmpty()) {
			return;
		}
		// Focus always starts at row 0 on bind. It must be cached before initCache, because the
		// empty-plan path reads the focus id.
		int currentFocusRowIndex = 0;
		cacheFocusEntryId(pageCache, currentFocusRowIndex);
		initCache();
		// Row 0's plan type alone decides whether the panel shows after binding.
		boolean enabled = this.isEnabledForRow(currentFocusRowIndex);
		view.setVisible(enabled, this.getPanelKey());
		if (!enabled) {
			return;
		}
		//判断当前是否存在开票计划子表单
		if (InvoicePlanViewHelper.isSubViewExists(view)) {
			// An existing sub-form is refreshed after updateCache. Otherwise it is opened fresh.
			model.updateCache();
			//刷新开票计划子表单
			InvoicePlanViewHelper.invokeRefresh(view);
		} else {
			this.showPlanForm();
		}
		// Only reached when the panel is enabled; the earlier returns skip the log.
		logAfterBindData(entryColl, currentFocusRowIndex, enabled, pageCache);
	}

	/**
	 * afterBindData 诊断日志
	 */
	private void logAfterBindData(DynamicObjectCollection entryColl, int focusRow, boolean enabled,
			IPageCache pageCache) {
		// -1 and "N/A" stand in for sizes and values when there are no rows.
		boolean hasEntry = entryColl != null && !entryColl.isEmpty();
		log.info("afterBindData诊断: entrySize={}, focusRow={}, enabled={}, row0_shipmentinvoice={}, "
				+ "row0_billingplantype={}, cacheFocusId={}, cacheDataLen={}",
				hasEntry ? entryColl.size() : -1, focusRow, enabled,
				hasEntry ? getStrValue(entryColl.get(0).get("shipmentinvoice")) : "N/A",
				hasEntry ? getStrValue(entryColl.get(0).get("billingplantype")) : "N/A",
				pageCache.getBigObject("invoiceplan_focus_entryid"),
				StringUtils.isEmpty(pageCache.getBigObject("invoiceplan_result")) ? 0 : pageCache.getBigObject("invoiceplan_result").length());
	}

	/**
	 * 根据发货/开票值初始化开票计划类型列的可编辑性，selectRowIndex为-1时处理所有行
	 **/
	private void setBillingPlanTypeEnable(IFormView view, IDataModel model, int selectRowIndex) {
		// -1 means every row, and any other value means that single row.
		if (selectRowIndex == -1) {
			DynamicObjectCollection entryColl = model.getEntryEntity(this.getListenEntryKey());
			// Assumes the entry collection is non-null here, unlike isHiddenInvoicePlan.
			if (!entryColl.isEmpty()) {
				for (int i = 0; i < entryColl.size(); i++) {
					this.initBillingPlanRow(view, model, i);
				}
			}
		} else {
			this.initBillingPlanRow(view, model, selectRowIndex);
		}
	}

	private void initBillingPlanRow(IFormView view, IDataModel model, int rowIndex) {
		String shipmentInvoice = (String) model.getValue("shipmentinvoice", rowIndex);
		// Only locks: a blank or "A" shipment/invoice disables plan type and clears it. Rows with
		// other values keep whatever enable state they already have.
		if ("A".equals(shipmentInvoice) || shipmentInvoice == null || shipmentInvoice.isEmpty()) {
			view.setEnable(false, rowIndex, "billingplantype");
			IPageCache pageCache = view.getPageCache();
			// The stop flag makes propertyChanged return early, so this clearing is not handled as
			// a user edit that would hide the panel and drop the row's cache.
			PropertyChangeHelper.stopChange(pageCache);
			String value = (String) model.getValue("billingplantype", rowIndex);
			// Clears only non-empty values, avoiding a change event when nothing would change.
			if (value != null && !value.isEmpty()) {
				model.setValue("billingplantype", null, rowIndex);
			}
			PropertyChangeHelper.release(pageCache);
		}
	}

	@Override
	public void beforePropertyChanged(PropertyChangedArgs e) {
		// Acts only when the changed property is the entry itself and the focused row is shown. It
		// generates an id for the affected row so later handlers have a key.
		super.beforePropertyChanged(e);
		if (isNotProjectSalBizType()) {
			return;
		}
		String billEntryKey = this.getListenEntryKey();
		if (this.isHiddenInvoicePlan() || !e.getProperty().getName().equals(billEntryKey)) {
			return;
		}
		IDataModel model = this.getModel();
		ChangeData[] changeSet = e.getChangeSet();
		// Only the first change in the set is examined.
		ChangeData changeData = changeSet[0];
		int rowIndex = changeData.getRowIndex();// 获取行索引
		DynamicObjectCollection entryColl = model.getEntryEntity(billEntryKey);
		if (entryColl == null || rowIndex < 0 || rowIndex >= entryColl.size()) {
			return;
		}
		DynamicObject row = entryColl.get(rowIndex);
		if (row != null) {
			InvoicePlanViewHelper.genPKValue(row);// 生成数据包ID
			model.updateCache();
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		// Returns on the stop flag set around internal setValue calls, and for non-project bills.
		if (PropertyChangeHelper.isStopChange(getPageCache()) || isNotProjectSalBizType()) {
			return;
		}
		String fieldKey = e.getProperty().getName();
		ChangeData[] changeSet = e.getChangeSet();
		ChangeData changeData = changeSet[0];
		Object newValue = changeData.getNewValue();
		Object oldValue = changeData.getOldValue();
		int changedRowIndex = changeData.getRowIndex();// 获取变更行索引
		DynamicObject dataEntity = changeData.getDataEntity();
		// For entry fields this is the changed row, whose id keys the plan cache. The header
		// handlers (org, currency) do not use it.
		String id = dataEntity.getString("id");
		switch (fieldKey) {
			case "shipmentinvoice":
				handleShipmentInvoiceChange(newValue, oldValue, changedRowIndex, id);
				break;
			case "billingplantype":
				handleBillingPlanTypeChange(newValue, oldValue, changedRowIndex, id);
				break;
			case  "amountandtax":
				handleAmountAndTaxChange(newValue, changedRowIndex, id);
				break;
			case "org":
				handleOrgChange();
				break;
			case "settlecurrency":
				handleSettleCurrencyChange(newValue);
				break;
			case "wbs":
				handleWbsChange(newValue, id);
				break;
			case "project":
				handleProjectFieldChange(newValue, id);
				break;
			default:
				break;
		}
	}

	/**
	 * 处理发货/开票字段变化：为空或A时锁定开票计划类型，否则放开；清空开票计划类型，隐藏面板并移除该行缓存
	 */
	private void handleShipmentInvoiceChange(Object newValue, Object oldValue, int rowIndex, String entryId) {
		log.info("handleShipmentInvoiceChange: rowIndex={}, newValue={}, oldValue={}", rowIndex, newValue, oldValue);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		String shipmentInvoice = (String) newValue;
		// Any change to shipment/invoice enables or locks plan type, clears it, hides the panel
		// and drops that row's plan. Example: switching a row from "A" to "B" leaves plan type
		// editable but empty.
		boolean shouldLock = shipmentInvoice == null || shipmentInvoice.isEmpty()
				|| "A".equals(shipmentInvoice);
		view.setEnable(!shouldLock, rowIndex, "billingplantype");
		IPageCache pageCache = view.getPageCache();
		PropertyChangeHelper.stopChange(pageCache);
		model.setValue("billingplantype", null, rowIndex);
		PropertyChangeHelper.release(pageCache);
		view.setVisible(false, this.getPanelKey());
		InvoicePlanViewHelper.removePlanCacheByEntryIds(view, Collections.singleton(entryId));
	}

	/**
	 * 处理计划类型字段变化：仅开票禁止选择按销售出库，否则更新缓存
	 */
	private void handleBillingPlanTypeChange(Object newValue, Object oldValue, int rowIndex, String entryId) {
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		IPageCache pageCache = view.getPageCache();
		String newType = (String) newValue;
		String oldType = (String) oldValue;
		String shipmentInvoice = (String) model.getValue("shipmentinvoice", rowIndex);
		// Shipment/invoice "B" with plan type "B" is refused. The old type is written back under
		// the stop flag so the revert does not re-enter this handler.
		if ("B".equals(shipmentInvoice) && "B".equals(newType)) {
			view.showTipNotification(
					ResManager.loadKDString(
							"“发货/开票”为“仅开票”时，“开票计划类型”不能选择“按销售出库”，请重新选择。",
							"InvoicePlanHandlePlugin_001", "mpscmm-msbd-expense", new Object[0]));
			PropertyChangeHelper.stopChange(pageCache);
			model.setValue("billingplantype", oldType, rowIndex);
			PropertyChangeHelper.release(pageCache);
			return;
		}
		// Any accepted type change discards the row's plan. Only type "A" rebuilds one and shows
		// the panel, opening the sub-form when invokeRefresh returns false.
		InvoicePlanViewHelper.removePlanCacheByEntryIds(view, Collections.singleton(entryId));
		if ("A".equals(newType)) {
			view.setVisible(true, this.getPanelKey());
			InvoicePlanViewHelper.initPlanCacheByEntryId(view, entryId, this.getModel(), this.getListenEntryKey());
			if (!InvoicePlanViewHelper.invokeRefresh(view)) {
				this.showPlanForm();
			}
		} else {
			view.setVisible(false, this.getPanelKey());
		}
	}

	/**
	 * 处理价税合计字段变化：更新缓存中的金额，刷新开票计划子表单
	 */
	private void handleAmountAndTaxChange(Object newValue, int rowIndex, String entryId) {
		// Amount changes on rows are not synced while the focused row's panel is hidden.
		if(this.isHiddenInvoicePlan()){ return; } //开票计划面板隐藏时无需同步
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		InvoicePlanViewHelper.updatePlanAmountField(view, model, entryId, newValue, rowIndex);//开票计划子形态可见，则除了调用方法来修改数据包，还需要通知子插件执行逻辑
		InvoicePlanViewHelper.invokeRefresh(view);
	}

	/**
	 * 处理主组织变更：清空缓存，隐藏开票计划面板
	 */
	private void handleOrgChange() {
		IFormView view = this.getView();
		// Every cached plan is dropped, not just the focused row's; the focus id itself is kept.
		InvoicePlanViewHelper.removeAllCache(view);
		view.setVisible(false, this.getPanelKey());
	}

	/**
	 * 处理结算币别变更：同步更新所有开票计划的币别，刷新计划表单
	 **/
	private void handleSettleCurrencyChange(Object newValue) {
		IFormView view = this.getView();
		// Applies the new currency through the helper, then refreshes the sub-form so it shows the
		// change.
		InvoicePlanViewHelper.updatePlanCurrency(view, newValue);
		InvoicePlanViewHelper.invokeRefresh(view);
	}

	/**
	 * 处理WBS变更：同步销售单与开票计划的WBS字段
	 **/
	private void handleWbsChange(Object newValue, String entryId) {
		IFormView view = this.getView();
		// Passes just the WBS value for that entry's plan.
		InvoicePlanViewHelper.updatePlanEntryFields(view, Collections.singletonMap("wbs", newValue), entryId);
		InvoicePlanViewHelper.invokeRefresh(view);
	}

	/**
	 * 处理项目字段变更：项目变了之前选的节点就作废了，需要置空避免产生脏数据
	 **/
	private void handleProjectFieldChange(Object newValue, String entryId) {
		IFormView view = this.getView();
		// Milepost is cleared together with project because a node chosen under the old project no
		// longer applies. The linked map keeps project ahead of milepost.
		Map<String, Object> fieldValues = new LinkedHashMap<>(2);
		fieldValues.put("project", newValue);
		fieldValues.put("milepost", null);
		InvoicePlanViewHelper.updatePlanEntryFields(view, fieldValues, entryId);
		InvoicePlanViewHelper.invokeRefresh(view);
	}

	/**
	 * 新增分录行后：初始化计划类型的可编辑性，记录焦点行，隐藏开票计划面板。
	 */
	@Override
	public void afterAddRow(AfterAddRowEventArgs e) {
		if (isNotProjectSalBizType()) {
			return;
		}
		EntryProp entryProp = e.getEntryProp();
		String entryName = entryProp.getName();
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		String billEntryKey = this.getListenEntryKey();
		if (entryName.equals(billEntryKey)) {
			// Assumes the new row is last. Example: three rows after the add give index 2. All
			// rows are re-locked, the new row becomes the focus, and the panel is hidden until a
			// plan type is chosen.
			int currentRowIndex = model.getEntryRowCount(billEntryKey) - 1;
			this.setBillingPlanTypeEnable(view, model, -1);
			this.cacheFocusEntryId(view.getPageCache(), currentRowIndex);
			view.setVisible(false, this.getPanelKey());
		}
	}

	/**
	 * 分录行单击：切换焦点行并刷新开票计划面板。
	 */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		if (isNotProjectSalBizType()) {
			return;
		}
		int clickRow = evt.getRow();
		if (clickRow < 0) {
			return;
		}
		// 获取整个单据体集合
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity(this.getListenEntryKey());
		// 判断点击的分录行是否是分录中已存在的
		if (entryColl == null || clickRow >= entryColl.size()) {
			return;
		}
		// A repeat click on the focused row does nothing. An id of 0 (not generated yet), or an
		// empty cache read as 0, never counts as a match.
		long clickEntryId = entryColl.get(clickRow).getLong("id");
		String cachedIdStr = this.getPageCache().get("invoiceplan_focus_entryid");
		long cachedEntryId = StringUtils.isNotEmpty(cachedIdStr) ? Long.parseLong(cachedIdStr) : 0L;
		if (clickEntryId > 0L && clickEntryId == cachedEntryId) {
			return;
		}
		// May generate the clicked row's id before caching it as the new focus.
		this.cacheFocusEntryId(this.getPageCache(), clickRow);
		IFormView view = this.getView();
		if (this.isHiddenInvoicePlan()) {
			view.setVisible(false, this.getPanelKey());
		} else {
			// The cache needs a plan for the new focus before the refresh; the form opens when
			// refresh returns false.
			this.ensureCacheForFocusEntry(view, clickRow);
			if (!InvoicePlanViewHelper.invokeRefresh(view)) {
				this.showPlanForm();
			}
			view.setVisible(true, this.getPanelKey());
		}
	}

	/**
	 * 删除前记住行ID，移除对应缓存
	 */
	@Override
	public void beforeDeleteRow(BeforeDeleteRowEventArgs e) {
		// Both guards look at the bill and at the focused row, not at the rows being deleted.
		if (this.isNotProjectSalBizType() || this.isHiddenInvoicePlan()) {
			return;
		}
		if (!e.getEntryProp().getName().equals(this.getListenEntryKey())) {
			return;
		}
		IDataModel model = this.getModel();
		IFormView view = this.getView();
		DynamicObjectCollection entryColl = model.getEntryEntity(this.getListenEntryKey());
		int[] rowIndexes = e.getRowIndexs();
		if (rowIndexes == null || rowIndexes.length == 0) {
			return;
		}
		// Ids are read here because the rows still exist before deletion; afterwards the indexes
		// no longer match them.
		Set<String> deleteEntryIDs = new HashSet<>(rowIndexes.length);
		for (int row : rowIndexes) {
			DynamicObject rowData = entryColl.get(row);
			deleteEntryIDs.add(rowData.getString("id"));
		}
		InvoicePlanViewHelper.removePlanCacheByEntryIds(view, deleteEntryIDs);
	}

	/**
	 * 分录行删除后：通过 EntryGrid 获取删除后的选中行索引，重新定位焦点行并刷新开票计划子表单。
	 */
	@Override
	public void afterDeleteRow(AfterDeleteRowEventArgs e) {
		// This runs after the rows are gone. The focus moves to the selected row, also when the
		// focused row was deleted, and the panel follows that row's plan type.
		if (this.isNotProjectSalBizType() || !e.getEntryProp().getName().equals(this.getListenEntryKey())) {
			return;
		}
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		this.syncFocusRowAndRefresh(view, pageCache); // 重新寻找焦点行，并调用子表单的刷新方法
		// Reads the focus just reset by syncFocusRowAndRefresh.
		boolean hidden = this.isHiddenInvoicePlan();
		// As on a click, the plan form is opened if it was not yet.
		if (!hidden && !InvoicePlanViewHelper.isSubViewExists(view)) {
			this.showPlanForm();
		}
		view.setVisible(!hidden, this.getPanelKey());
	}

	/**
	 * 保存/提交/审核前将缓存数据写入操作参数
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Change bills skip both the validation and the cache hand-off below.
		if(this.isChangeOrder()){ return; }
		FormOperate source = (FormOperate) args.getSource();
		// Only Save, Submit and Audit operations carry plan data; others return unchanged.
		if (!(source instanceof Save) && !(source instanceof Submit) && !(source instanceof Audit)) {
			return;
		}
		IPageCache pageCache = this.getPageCache();
		String cacheData = pageCache.getBigObject("invoiceplan_result");
		Map<String, String> cacheMap = InvoicePlanViewHelper.parseCacheMap(cacheData);
		log.info("开票计划 beforeDoOperation: operateKey={}, cacheKeys={}, cacheDataLen={}",
				source.getOperateKey(), cacheMap.keySet(),
				cacheData != null ? cacheData.length() : 0);
		// Validation comes first; a cancel leaves the option untouched.
		this.validateBillingPlanTypeForInvoiceOnly(args);
		if (args.isCancel()) {
			return;
		}
		OperateOption option = source.getOption();
		// With no cached plan the variable is not set; the option is then assigned back to the
		// operation.
		if (cacheData != null) {
			option.setVariableValue("invoiceplan_option_cache", cacheData);
		}
		source.setOption(option);
	}

	/**
	 * 前台校验：当 shipmentinvoice="B" 且 billingplantype="B" 时取消操作并提示
	 */
	private void validateBillingPlanTypeForInvoiceOnly(BeforeDoOperationEventArgs args) {
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity(this.getListenEntryKey());
		// Stops at the first row with "B"/"B", showing one notification and cancelling the
		// operation. Assumes the entry collection is non-null.
		for (DynamicObject row : entryColl) {
			String shipmentInvoice = row.getString("shipmentinvoice");
			String billingPlanType = row.getString("billingplantype");
			if ("B".equals(shipmentInvoice) && "B".equals(billingPlanType)) {
				this.getView().showTipNotification(ResManager.loadKDString(
						"“发货/开票”为“仅开票”时，“开票计划类型”不能选择“按销售出库”，请重新选择。",
						"InvoicePlanHandlePlugin_001", "mpscmm-msbd-expense", new Object[0]));
				args.setCancel(true);
				return;
			}
		}
	}

	/**
	 * 操作成功后刷新界面，维护焦点行
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		// Returns on a missing or failed result, for non-project bills and for change bills.
		if (args.getOperationResult() == null || !args.getOperationResult().isSuccess() || this.isNotProjectSalBizType() || this.isChangeOrder()) {
			return;
		}
		// 操作成功后焦点定到第一行
		this.cacheFocusEntryId(this.getPageCache(), 0);
		FormOperate source = (FormOperate) args.getSource();
		String opKey = source.getOperateKey();
		// Only these operation keys reload the cache and panel. Other successful operations still
		// get the focus reset above.
		if ("save".equals(opKey) || "submit".equals(opKey) || "unsubmit".equals(opKey)
				|| "audit".equals(opKey) || "unaudit".equals(opKey) || "bizvalid".equals(opKey)
				|| "bizinvalid".equals(opKey) || "bizchange".equals(opKey)) {
			IFormView view = this.getView();
			IDataModel model = view.getModel();
			// The model cache is updated before initCache reloads plans from the database, a push
			// or an empty plan.
			model.updateCache();
			this.initCache();
			if (this.isHiddenInvoicePlan()) {
				view.setVisible(false, this.getPanelKey());
			} else {
				InvoicePlanViewHelper.invokeRefresh(view);
			}
		}
	}

	// ==================== 辅助方法 ====================

	private static String getStrValue(Object val) {
		// Keeps null as null instead of the string "null" in the log.
		return val != null ? val.toString() : null;
	}

	/** 申请开票计划互斥 */
	private void requireInvoicePlanMutex(IFormView view, IDataModel model) {
		// Delegates to InvoicePlanMutexHelper; called only from afterBindData for project bills.
		InvoicePlanMutexHelper.require(view, model);
	}

	/** 记录当前焦点行ID到缓存，返回该行entryId */
	private Long cacheFocusEntryId(IPageCache pageCache, int focusRowIndex) {
		// Returns 0 when the index is out of range or the id is not positive. The cached focus is
		// then left as it was. Example: index 5 with three rows returns 0 and keeps the old focus.
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity(this.getListenEntryKey());
		Long entryId= 0L;
		if (focusRowIndex >= 0 && focusRowIndex < entryColl.size()) {
			DynamicObject focusRow = entryColl.get(focusRowIndex);
			InvoicePlanViewHelper.genPKValue(focusRow);// 生成数据包ID
			entryId = focusRow.getLong("id");
			if (entryId > 0L) {
				pageCache.put("invoiceplan_focus_entryid", String.valueOf(entryId));
			}
		}
		return entryId;
	}

	/** 确保焦点行ID对应的缓存中有plan数据，没有则初始化空plan */
	private void ensureCacheForFocusEntry(IFormView view, int focusRowIndex) {
		IPageCache pageCache = view.getPageCache();
		// Plan entries are keyed by the entry id string, the same form used for the focus value.
		String focusEntryId = pageCache.get("invoiceplan_focus_entryid");
		if (StringUtils.isEmpty(focusEntryId)) {
			return;
		}
		Map<String, String> cacheMap = InvoicePlanViewHelper.getCacheMap(view);
		if (!cacheMap.containsKey(focusEntryId)) {
			InvoicePlanViewHelper.initPlanCacheByEntryId(view, focusEntryId, this.getModel(),
					this.getListenEntryKey());
			log.info("[ensureCache] 为焦点行补充plan, entryId={}", focusEntryId);
		}
	}
	/** 删除行后同步焦点行ID并刷新界面 */
	private void syncFocusRowAndRefresh(IFormView view, IPageCache pageCache) {
		EntryGrid entryGrid = view.getControl(this.getListenEntryKey());
		// Takes the first selected row, or 0 when nothing is selected. When that index has no row,
		// the focus key is removed so isHiddenInvoicePlan reports hidden. The refresh runs in both
		// cases.
		int[] selectRows = entryGrid.getSelectRows();
		int focusRow = (selectRows != null && selectRows.length > 0) ? selectRows[0] : 0;
		DynamicObjectCollection entryColl = this.getModel().getEntryEntity(this.getListenEntryKey());
		if (!entryColl.isEmpty() && focusRow < entryColl.size()) {
			Long newId = cacheFocusEntryId(pageCache, focusRow);
			log.info("[syncFocusRow] 删行后重定位, focusRow={}, newEntryId={}", focusRow, newId);
		} else {
			pageCache.remove("invoiceplan_focus_entryid");
			log.info("[syncFocusRow] 删行后无有效行, 清空focusEntryId");
		}
		InvoicePlanViewHelper.invokeRefresh(view);
	}

	private void initCache() {
		IFormView view = this.getView();
		IPageCache pageCache = this.getPageCache();
		IDataModel model = this.getModel();
		// Stores the entry key in the page cache, next to the focus key the plan helpers also
		// read.
		pageCache.put("invoiceplan_billentrykey", this.getListenEntryKey());// 更新缓存分录key
		// Sources are tried in order, each helper returning true once it has filled the cache.
		// Change bills use the source order and then an empty plan. Other bills use the push data
		// (only when pushed), then the database, then an empty plan.
		if (this.isChangeOrder()) {
			if (InvoicePlanChangeHelper.initCacheFromSourceOrder(view, model, this.getListenEntryKey())) {
				return;
			}
			this.initEmptyPlanCache(pageCache, view);
			return;
		}
		if (InvoicePlanBotpHelper.isBotpPush(view) && InvoicePlanBotpHelper.initCacheFromBotp(view, model, this.getListenEntryKey())) {
			return;
		}
		if (InvoicePlanViewHelper.initCacheFromDb(view, model)) {
			return;
		}
		this.initEmptyPlanCache(pageCache, view);
	}

	private void initEmptyPlanCache(IPageCache pageCache, IFormView view) {
		// The empty plan is keyed to the focused entry, so the focus must be cached first; without
		// one the value read here is null.
		String focusEntryId = pageCache.get("invoiceplan_focus_entryid");
		InvoicePlanViewHelper.initPlanCacheByEntryId(view, focusEntryId, this.getModel(), this.getListenEntryKey());
	}

	/**
	 * 显示开票计划子表单。
	 */
	private void showPlanForm() {
		log.info("showPlanForm start");
		// Opens the plan form "msbd_invoiceplan" inside the container at full width and height. It
		// passes the parent entity name, a "billopen" marker and, for change bills, preview mode.
		BillShowParameter parameter = new BillShowParameter();
		parameter.setFormId("msbd_invoiceplan");// 开票计划表单标识
		parameter.getOpenStyle().setShowType(ShowType.InContainer);
		parameter.getOpenStyle().setTargetKey(this.getContainerKey());// 设置在容器中显示
		StyleCss style = new StyleCss();
		style.setWidth("100%");
		style.setHeight("100%");
		parameter.getOpenStyle().setInlineStyleCss(style);
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		MainEntityType dataEntityType = model.getDataEntityType();
		String parentEntityId = dataEntityType.getName();
		parameter.setCustomParam("parentEntityId", parentEntityId);
		// Marks the show request as already authorised.
		parameter.setHasRight(true);
		parameter.setCustomParam("billopen", "billopen");
		if (this.isChangeOrder()) {
			parameter.setCustomParam("previewmode", "true");
		}
		// The page id comes from InvoicePlanViewHelper, which also checks for and refreshes the
		// sub view.
		parameter.setPageId(InvoicePlanViewHelper.getSubPageId(view));
		// 打开子表单
		view.showForm(parameter);
		log.info("showPlanForm end");
	}

	@Override
	public void entryGridBindData(EntryGridBindDataEvent e) {
		// Re-applies the locks for all rows on every grid bind.
		IFormView view = this.getView();
		IDataModel model = this.getModel();
		this.setBillingPlanTypeEnable(view, model, -1);// 根据发货/开票初始化各分录行开票计划类型的可编辑性
	}

	@Override
	public void afterImportData(ImportDataEventArgs e) {
		super.afterImportData(e);
		IDataModel bill = getModel();
		// Assumes the model is a BillModel, which exposes the API and import flags.
		BillModel billModel = (BillModel) bill;
		boolean isFromWebApi = billModel.isFromWebApi(); // 是否开放API修改入口
		boolean isFromImport = billModel.isFromImport();// 是否单据“导入”功能修改入口
		// Only rows written through the open API or bill import are normalised here.
		if (isFromWebApi || isFromImport) {
			boolean notProjectBiz = isNotProjectSalBizType();
			IPageCache pageCache = this.getView().getPageCache();
			DynamicObjectCollection entryColl = bill.getEntryEntity(this.getListenEntryKey());
			if (entryColl == null || entryColl.isEmpty()) {
				return;
			}
			try {
				// One stop flag covers the whole loop. Releasing it in finally keeps a failure
				// from leaving change handling switched off.
				PropertyChangeHelper.stopChange(pageCache);
				for (int i = 0; i < entryColl.size(); i++) {
					// Non-project bills may not keep either field, so both are cleared on every
					// row.
					if (notProjectBiz) {
						// 非项目业务类型统一清空发货/开票与开票计划类型
						if (bill.getValue("shipmentinvoice", i) != null) {
							bill.setValue("shipmentinvoice", null, i);
						}
						if (bill.getValue("billingplantype", i) != null) {
							bill.setValue("billingplantype", null, i);
						}
						continue;
					}
					String shipmentInvoice = (String) bill.getValue("shipmentinvoice", i);
					// Same rule as initBillingPlanRow: a blank or "A" value clears plan type. "B"
					// with plan type "B" is also cleared. Other combinations stay as imported.
					if (shipmentInvoice == null || shipmentInvoice.isEmpty() || "A".equals(shipmentInvoice)) {
						if (bill.getValue("billingplantype", i) != null) {
							bill.setValue("billingplantype", null, i);
						}
					} else if ("B".equals(shipmentInvoice) && "B".equals(bill.getValue("billingplantype", i))) {
						// 仅开票时不能选择按销售出库
						bill.setValue("billingplantype", null, i);
					}
					// 其他取值不做处理
				}
			} finally {
				PropertyChangeHelper.release(pageCache);
			}
		}
	}
}
