/*
 * Requires an execution address on every cost execution bill before saving. After save, submit,
 * list submit and delete, it recomputes the isexecuted flag of each bill's linked cost application
 * entry. The flag is true exactly when any record of the execution bill's own entity type still
 * points at that entry, so deleting the last execution clears it.
 */
package kd.occ.ocmem.opplugin.cost.execute;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.occ.ocbase.opplugin.base.OCMEMBDOppPlugin;

/**
 * 模块:网销费用准入-费用执行单
 * 描述:费用执行单
 */
public class CostExecuteOp extends OCMEMBDOppPlugin {

	@Override
	protected void saveBefore(BeforeOperationArgs args) {
		super.saveBefore(args);
		DynamicObject[] objs = args.getDataEntities();
		for (int i = 0; i < objs.length; i++) {
			// The first bill with a blank execaddress throws and aborts saving for the whole
			// batch.
			if (StringUtils.isBlank(objs[i].getString("execaddress"))) {
				throw new KDBizException(ResManager.loadKDString("执行失败，未获取到当前执行地址,请重新保存。", "CostExecuteOp_0", "occ-ocmem-opplugin", new Object[0]));
			}
		}
	}

	@Override
	protected void saveAfter(EndOperationTransactionArgs args) throws Exception {
		super.saveAfter(args);
		DynamicObject[] objs = args.getDataEntities();
		for (int i = 0; i < objs.length; i++) {
			updateApplyEntry(objs[i]);
		}
	}

	@Override
	protected void submitAfter(EndOperationTransactionArgs args) {
		super.submitAfter(args);
		DynamicObject[] objs = args.getDataEntities();
		for (int i = 0; i < objs.length; i++) {
			updateApplyEntry(objs[i]);
		}
	}

	@Override
	protected void submitlistAfter(EndOperationTransactionArgs args) {
		super.submitlistAfter(args);
		DynamicObject[] objs = args.getDataEntities();
		for (int i = 0; i < objs.length; i++) {
			updateApplyEntry(objs[i]);
		}
	}

	/**
	 * Bills without a costapplyentry are skipped; others query the execution entity by that
	 * entry's primary key, then reload the entry with only isexecuted and save the result.
	 */
	protected void updateApplyEntry(DynamicObject dynInfo) {
		if (dynInfo.get("costapplyentry") != null) {
			DynamicObject applyEntry = dynInfo.getDynamicObject("costapplyentry");
			QFilter[] qFilters = new QFilter[] {new QFilter("costapplyentry", "=", applyEntry.getPkValue()) };
			// Because this runs after the transaction, a deleted bill no longer matches, and a
			// saved or submitted bill does.
			boolean exists = QueryServiceHelper.exists(dynInfo.getDynamicObjectType().getName(), qFilters);
			// Reloading the entry with only isexecuted means the save writes just that flag, not
			// the referenced copy carried on the execution bill.
			applyEntry = BusinessDataServiceHelper.loadSingle(applyEntry.getPkValue(), applyEntry.getDynamicObjectType().getName(), "isexecuted");
			applyEntry.set("isexecuted", exists);
			SaveServiceHelper.save(new DynamicObject[] {applyEntry });
		}
	}



	@Override
	protected void deleteAfter(EndOperationTransactionArgs args) {
		super.deleteAfter(args);
		DynamicObject[] objs = args.getDataEntities();
		for (int i = 0; i < objs.length; i++) {
			// Delete shares the same recompute as save and submit, so the flag may turn false
			// here.
			updateApplyEntry(objs[i]);
		}
	}


	/**
	 * The body is empty, so no check is made when an execution bill is enabled or disabled.
	 */
	protected void checkBeforeEnableOrDisable(DynamicObject object, boolean isEnable) {

	}
}
