/*
 * Checks market cost reimbursement bills on save and submit, and after audit adds their offset
 * amounts onto the linked loan bills. onPreparePropertys registers the entry, receivable and
 * offset fields that the checks read. checkSave and checkSubmit both run checkBill, which collects
 * row errors into one message and throws it at the end. checkBill also checks the receivable and
 * offset totals against the approved total, and checks the summed approved amounts per apply row,
 * gathered by addEnryToMap, against the apply bill. After an audit, updateBorrowBill reloads the
 * audited bills and raises usedamount on each referenced er_dailyloanbill.
 */
package kd.occ.ocmem.opplugin.cost.reimburse;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.common.util.BigDecimalUtil;
import kd.occ.ocbase.common.util.StringUtils;
import kd.occ.ocmem.common.enums.BizBillStatusEnum;
import kd.occ.ocmem.opplugin.basedata.OCMEMBillOppPlugin;

/**
 * 市场费用报销单-操作插件
 */
public class MarketCostReimburseOp extends OCMEMBillOppPlugin {
	protected Log logger = LogFactory.getLog(MarketCostReimburseOp.class);
	
	/**
	 * Adds the field keys that checkBill and updateBorrowBill read to those the operation loads,
	 * so entry, receivable and offset values are present in the data entities.
	 */
	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		
		e.getFieldKeys().add("entrys.sourceid");
		e.getFieldKeys().add("entrys.sourceentryid");
		e.getFieldKeys().add("entrys.amtapproved");
		e.getFieldKeys().add("billno");
		
		// 收款信息
		e.getFieldKeys().add("receivable");
		e.getFieldKeys().add("receivable.receivableamt");
		e.getFieldKeys().add("totalamount");
		
		// 费用申请金额字段
		e.getFieldKeys().add("entrys.amtapply");
		
		// 冲销借款信息
		e.getFieldKeys().add("offsetborrow");
		// 本次冲销金额
		e.getFieldKeys().add("offsetborrow.offsetamt");
		// 借款金额
		e.getFieldKeys().add("offsetborrow.brwamt");
	}
	
	/**
	 * billno is the only required field, checked by the base plugin with the localized label shown
	 * in its message.
	 */
	@Override
	protected List<String[]> getRequiredFieldList(DynamicObject dataInfo) {
		List<String[]> listField = new ArrayList<String[]>();
		listField.add(new String[] {"billno", ResManager.loadKDString("单据编号", "MarketCostReimburseOp_0", "occ-ocmem-opplugin")});
		return listField;
	}
	
	/**
	 * billno must not repeat; the same label is reused for the duplicate message.
	 */
	@Override
	protected List<String[]> getCanNotRepeatFieldList() {
		List<String[]> listField = new ArrayList<String[]>();
		listField.add(new String[] {"billno", ResManager.loadKDString("单据编号", "MarketCostReimburseOp_0", "occ-ocmem-opplugin")});
		return listField;
	}
	
	@Override
	protected void checkSave(DynamicObject dynamicObject) {
		super.checkSave(dynamicObject);
		
		checkBill(dynamicObject);
	}
	
	@Override
	protected void checkSubmit(DynamicObject dynamicObject) {
		super.checkSubmit(dynamicObject);
		
		checkBill(dynamicObject);
	}
	
	/**
	 * Audit runs only the base checks; the amount checks in checkBill apply to save and submit
	 * only.
	 */
	@Override
	protected void checkAudit(DynamicObject dynamicObject) {
		super.checkAudit(dynamicObject);
	}
	
	/**
	 * Runs four checks: per-row amounts, offset rows, the receivable balance and cumulative
	 * approvals per apply row. Row errors go into msg and are thrown together at the end, but a
	 * receivable mismatch throws at once on its own.
	 */
	protected void checkBill(DynamicObject dynamicObject) {
		StringBuilder msg = new StringBuilder();
		// 检查市场费用报销单金额之和 <= 市场费用申请单对应的申请金额
		
		// 检查本单报销金额 <= 申请单相应行 申请金额
		DynamicObjectCollection entrys = dynamicObject.getDynamicObjectCollection("entrys");
		for (int i = 0; i < entrys.size(); i++) {
			DynamicObject eInfo = entrys.get(i);
			// An amount whose absolute value is below 0.01 counts as empty; for example 0.004 is
			// reported for that row and its apply-amount comparison is skipped.
			if(eInfo.getBigDecimal("amount") == null
					|| eInfo.getBigDecimal("amount").abs().floatValue() < 0.01f) {
				msg.append(String.format(ResManager.loadKDString("第%1$s行报销金额不能为空或为0", "MarketCostReimburseOp_6", "occ-ocmem-opplugin") + "\n", i + 1));
				continue;
			}
			// dif is amtapply minus amount; with amtapply 100 and amount 100.50, dif is -0.50,
			// which is at or below -0.01, so the row is reported.
			BigDecimal dif = BigDecimalUtil.subtractObject(eInfo.getBigDecimal("amtapply"), eInfo.getBigDecimal("amount"));
			if(dif != null && dif.floatValue() <= -0.01f) {
				msg.append(String.format(ResManager.loadKDString("第%1$s行报销金额(%2$s)不能大于申请金额(%3$s)。", "MarketCostReimburseOp_7", "occ-ocmem-opplugin") + "\n",
						i + 1,
						BigDecimalUtil.setScale(eInfo.getBigDecimal("amount"), 2),
						BigDecimalUtil.setScale(eInfo.getBigDecimal("amtapply"), 2)));
			}
		}
		// 校验借款冲销金额
		BigDecimal borrowSum = BigDecimal.ZERO;
		// The offset collection is read only if the entity type defines it, so bill types without
		// it skip this block.
		if(dynamicObject.getDataEntityType().getProperties().containsKey("offsetborrow")) {
			DynamicObjectCollection offsetentrys = dynamicObject.getDynamicObjectCollection("offsetborrow");
			for (int i = 0; i < offsetentrys.size(); i++) {
				DynamicObject entry = offsetentrys.get(i);
				// 本次冲销金额不能大于借款金额
				if(entry.getBigDecimal("offsetamt").compareTo(entry.getBigDecimal("brwamt")) > 0) {
					msg.append(String.format(ResManager.loadKDString("第%1$s行冲销金额不能大于借款金额。", "MarketCostReimburseOp_8", "occ-ocmem-opplugin") + "\n", i + 1));
				}
				// Every offset amount goes into borrowSum, including rows that were just reported
				// as too large.
				borrowSum = BigDecimalUtil.addObject(borrowSum, entry.getBigDecimal("offsetamt"));
			}
		}
		DynamicObjectCollection dynReceivables = (DynamicObjectCollection) dynamicObject.get("receivable");
		BigDecimal receiveSum = BigDecimal.ZERO;
		// The balance check runs only when there are receivable rows; with none, the offset total
		// is never compared.
		if (dynReceivables != null && dynReceivables.size() !=0) {
	    	int rowCount = dynReceivables.size();
			for (int i = 0; i < rowCount; i++) {
		         DynamicObject dyn = dynReceivables.get(i);
		         BigDecimal val = dyn.getBigDecimal("receivableamt");
		         receiveSum = receiveSum.add(val == null ? BigDecimal.ZERO : val);
		     }
			
			// Example: receivables 300 and 200 plus offsets 100 give 600, so totalamtapproved must
			// equal 600; compareTo ignores scale, so 600.00 also passes.
			BigDecimal sum = receiveSum.add(borrowSum);
			BigDecimal totalamount = dynamicObject.getBigDecimal("totalamtapproved") == null ? BigDecimal.ZERO : dynamicObject.getBigDecimal("totalamtapproved");
			// 收款金额合计+冲销金额合计 须等于报销核准金额合计
			if(totalamount.compareTo(sum) != 0) {
				throw new KDBizException(ResManager.loadKDString("收款金额合计与冲销金额合计之和必须等于核准金额合计。", "MarketCostReimburseOp_4", "occ-ocmem-opplugin"));
			}
		}
		
		if (dynamicObject.getDynamicObjectCollection("entrys") == null && dynamicObject.getDynamicObjectCollection("entrys").size() == 0) {
			logger.info(dynamicObject.getString("billno") + " entrys is null.");
			return;
		}
		
		DynamicObjectCollection entryColl = dynamicObject.getDynamicObjectCollection("entrys");
		if (entryColl == null || entryColl.size() < 1) {
			logger.info(dynamicObject.getString("billno") + " entrys is empty.");
			return;
		}
		
		// The apply bill is found through the first entry row's sourceid only; an empty or "0" id
		// ends the check with no apply-bill comparison.
		Object applyBillId = entryColl.get(0).get("sourceid");
		if (applyBillId == null || StringUtils.isEmpty(applyBillId.toString()) || "0".equals(applyBillId.toString())) {
			logger.info(dynamicObject.getString("billno") + " applyBillId is null.");
			return;
		}
		
		// These are the fields addEnryToMap reads from the other reimbursement bills.
		StringBuilder selector = new StringBuilder();
		selector.append("id,");
		selector.append("totalamtapply,");
		selector.append("totalamount,");
		selector.append("totalamtunapproved,");
		
		selector.append("entrys,");
		selector.append("entrys.id,");
		selector.append("entrys.sourceentryid,");
		selector.append("entrys.sourceid,");
		selector.append("entrys.amount,");
		selector.append("entrys.amtapproved,");
		selector.append("entrys.amtunapproved");
		QFilter filters = new QFilter("entrys.sourceid", "=", applyBillId);
		// Bills whose audit was rejected do not count toward the amount already approved.
		filters.and("billstatus", "!=", BizBillStatusEnum.AUDITNOPASS.getValue());
		if(dynamicObject.getPkValue() != null) {
			// The stored copy of this bill is excluded here, and its in-memory rows are added
			// below, so edited values count once and are not doubled.
			filters.and("id", "!=", dynamicObject.getPkValue());
		}
		
		DynamicObject[] reimburseDyns = BusinessDataServiceHelper.load(dynamicObject.getDataEntityType().getName(), selector.toString(), filters.toArray());
		Map<String, BigDecimal> applyEntryValMap = new HashMap<>();
		if (reimburseDyns == null || reimburseDyns.length == 0) {
			logger.info(dynamicObject.getString("billno") + " reimbursopp is empty");
		} else {
			logger.info(dynamicObject.getString("billno") + " reimbursopp is" + reimburseDyns.length);
			
			for(int t = 0; t < reimburseDyns.length; t++) {
				DynamicObject dynInfo = reimburseDyns[t];
				addEnryToMap(applyEntryValMap, dynInfo);
			}
		}
		
		// The bill being checked is added last, using its in-memory approved amounts.
		addEnryToMap(applyEntryValMap, dynamicObject);
		
		// 查询出原申请单，核对申请单金额是否小于已生成报销单的核准金额
		DynamicObject applyBill = BusinessDataServiceHelper.loadSingle(applyBillId, "ocmem_marketcost_apply");
		if (applyBill != null) {
			DynamicObjectCollection applyEntrys = (DynamicObjectCollection) applyBill.get("entryentity");
			for(int t = 0; t < applyEntrys.size(); t++) {
				DynamicObject entry = applyEntrys.get(t);
				// The apply row's primary key, as a string, is matched against the sourceentryid
				// strings used as map keys.
				Object entryId = entry.getPkValue();
				BigDecimal amount = entry.getBigDecimal("amount");
				// 对应行报销核准已使用的金额
				BigDecimal applyEntryVal = applyEntryValMap.get(entryId.toString());
				
				// 累计核准金额不能大于申请金额
				BigDecimal dif = BigDecimalUtil.subtractObject(amount, applyEntryVal);
				// Example: apply row amount 1000, with approvals of 600 on another bill and 450
				// here, gives dif -50, so the row is reported with the apply bill's number.
				if(dif != null && dif.floatValue() <= -0.01f) {
					msg.append(String.format(
							ResManager.loadKDString("操作后，单据编号为：%1$s的第%2$s行的累计生成的市场费用报销单金额%3$s大于市场费用申请单金额%4$s", "MarketCostReimburseOp_5", "occ-ocmem-opplugin",new Object[0]),
							applyBill.getString("billno"), t + 1, 
							BigDecimalUtil.setScale(applyEntryVal),
							BigDecimalUtil.setScale(amount)
					));
				}
			}
		}

		if (msg.length() > 0) {
			throw new KDBizException(msg.toString());
		}
	}
	
	/**
	 * Sums amtapproved into the map per sourceentryid string. Rows with no sourceentryid are
	 * skipped and a null approved amount counts as zero, so two rows of 200 and 150 on one apply
	 * row store 350.
	 */
	protected void addEnryToMap(Map<String, BigDecimal> applyEntryValMap,DynamicObject dynInfo) {
		DynamicObjectCollection entrys = (DynamicObjectCollection) dynInfo.get("entrys");
		if (entrys != null) {
			for (int j = 0; j < entrys.size(); j++) {
				DynamicObject entry = entrys.get(j);

				Object applyentryid = entry.get("sourceentryid");
				if(applyentryid == null) {
					continue;
				}
				
				BigDecimal amtapproved = entry.getBigDecimal("amtapproved") == null ? BigDecimal.ZERO : entry.getBigDecimal("amtapproved");
				// 按申请单行累加已核准金额
				String mapKey = applyentryid.toString();
				if(applyEntryValMap.get(mapKey) != null) {
					applyEntryValMap.put(mapKey, BigDecimalUtil.addObject(applyEntryValMap.get(mapKey), amtapproved));
				} else {
					applyEntryValMap.put(mapKey, amtapproved);
				}
			}
		}
	}
	
	/**
	 * Appends the total, receivable and entry amount fields to the base selector, adding a leading
	 * comma only when the base already returned fields.
	 */
	@Override
	protected StringBuilder getSubmitListSelector(DynamicObject info) {
		StringBuilder selector = super.getSubmitListSelector(info);
		if (selector.length() == 0) {
			selector.append("totalamount").append('\n');
		} else {
			selector.append(',').append("totalamount").append('\n');
		}
		selector.append(',').append("receivable").append('\n');
		
		// 费用申请单对应 字段
		selector.append(",entrys.amtapply,entrys.amount\n");
		selector.append(',').append("receivable.receivableamt").append('\n');
		return selector;
	}
	
	@Override
	protected void submitBefore(BeforeOperationArgs args) {
		super.submitBefore(args);
		
	}
	
	@Override
	protected void submitAfter(EndOperationTransactionArgs args) {
		super.submitAfter(args);
		
	}
	
	/**
	 * Only the audit operation updates loan bills; the other operations do nothing more here.
	 */
	@Override
	public void afterExecuteOperationTransaction(AfterOperationArgs e) {
		super.afterExecuteOperationTransaction(e);
		String operationKey = e.getOperationKey();
		// 审核后，更新借款单的已用金额
		if ("audit".equals(operationKey)) {
			updateBorrowBill(e);
			
		}
	}
	
	/**
	 * Updates the loan bills referenced by the audited bills' offset rows.
	 */
	private void updateBorrowBill(AfterOperationArgs args) {
		DynamicObject[] infos = args.getDataEntities();
		// The set drops repeated primary keys, so each bill is reloaded once.
		Set<Object> set = new HashSet<>(infos.length);
		if(infos.length == 0) {
			return;
		}
		
		for (int i = 0; i < infos.length; i++) {
			set.add(infos[i].getPkValue());
		}
		// 重新加载单据数据
		DynamicObject[] dynObjs = BusinessDataServiceHelper.load(set.toArray(),infos[0].getDataEntityType());
		for (int i = 0; i < dynObjs.length; i++) {
			DynamicObject obj = dynObjs[i];
			if (obj.getDynamicObjectType().getProperties().containsKey("offsetborrow")) {
				DynamicObjectCollection entryColl = obj.getDynamicObjectCollection("offsetborrow");
				if (entryColl.size() == 0) {
					continue;
				}
				
				// One slot per offset row, holding the loan bill that row updated.
				DynamicObject[] saveObj = new DynamicObject[entryColl.size()];
				for (int j = 0; j < entryColl.size(); j++) {
					DynamicObject entry = entryColl.get(j);
					
					// 加载借款单
					DynamicObject borrow = BusinessDataServiceHelper.loadSingle(entry.getDynamicObject("borrow").getPkValue(), "er_dailyloanbill");
					// 同一借款单的多行冲销累加到本单已加载的借款单上
					for (int k = 0; k < j; k++) {
						// When an earlier row points at the same loan bill, that instance is
						// reused, so offsets accumulate: rows of 50 and 30 on a loan with
						// usedamount 0 give 80, not 30.
						if (saveObj[k].getPkValue().equals(borrow.getPkValue())) {
							borrow = saveObj[k];
						}
					}
					borrow.set("usedamount", BigDecimalUtil.addObject(borrow.get("usedamount"), entry.get("offsetamt")));
					
					// The status becomes "I" only when usedamount exactly equals approveamount;
					// any other result leaves the status unchanged.
					if (borrow.getBigDecimal("usedamount").compareTo(borrow.getBigDecimal("approveamount")) == 0) {
						borrow.set("billstatus", "I");
					}else if(borrow.getBigDecimal("usedamount").compareTo(borrow.getBigDecimal("approveamount")) > 0) {
						// 已用金额超过核准金额，暂不处理
						
					}
					// Repeated loan bills fill several slots with the same instance, and the array
					// is saved once for each reimbursement bill.
					saveObj[j] = borrow;
				}
				
				// 保存借款单
				SaveServiceHelper.save(saveObj);
			}
		}
	}
	
	@Override
	protected void closebillAfter(EndOperationTransactionArgs e) {
		super.closebillAfter(e);
		
	}
	
}
