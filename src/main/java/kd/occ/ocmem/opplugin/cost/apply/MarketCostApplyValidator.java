/*
 * On save and on submit, after the parent's checks, this reports every entry row whose expense
 * type is bound to an organization pattern other than that of the bill's cost-bearing department.
 * Rows whose expense type has no positive pattern are accepted.
 */
package kd.occ.ocmem.opplugin.cost.apply;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.occ.ocbase.common.util.DynamicObjectUtils;
import kd.occ.ocbase.common.validator.BatchFastValidator;

/**
 * 网销费用申请单校验
 */
public class MarketCostApplyValidator extends BatchFastValidator {

	@Override
	public void save(ExtendedDataEntity[] dataEntities) {
		super.save(dataEntities);
		verifyExpenseTypeOrgPattern(dataEntities);
	}

	@Override
	public void submit(ExtendedDataEntity[] dataEntities) {
		super.submit(dataEntities);
		verifyExpenseTypeOrgPattern(dataEntities);
	}

	/**
	 * 校验费用类型所在的经营模式是否为当前单据表头费用承担部门的经营模式 或者  费用类型所在的经营模式是否为泛组织直接通过
	 * @param dataEntities
	 */
	private void verifyExpenseTypeOrgPattern(ExtendedDataEntity[] dataEntities) {
		for (ExtendedDataEntity data : dataEntities) {
			DynamicObject bill = data.getDataEntity();
			DynamicObject costDept = bill.getDynamicObject("costdept");
			// The department's pattern is read once per bill and compared against every row of
			// that bill.
			long orgPattern = DynamicObjectUtils.getPkValue(costDept, "orgpattern");
			DynamicObjectCollection entryCollection = bill.getDynamicObjectCollection("entryentity");
			for (DynamicObject eachEntry : entryCollection) {
				//费用类型
				DynamicObject rowExpenseType = eachEntry.getDynamicObject("rowexpensetype");
				long entryOrgPattern = DynamicObjectUtils.getPkValue(rowExpenseType, "orgpattern");
				// Example: a row pattern of 0 passes, since it is not restricted; a row of 5 on a
				// department of 5 passes; a row of 5 on a department of 7 fails.
				if (entryOrgPattern > 0 && entryOrgPattern != orgPattern) {
					// Errors are collected per row, not thrown, so one bill can report several
					// offending rows, each named by its seq.
					addFatalErrorMessage(data, String.format(ResManager.loadKDString("第%1$s行的费用类型不允许在当前单据的费用承担部门使用。",
							"MarketCostApplyValidator_0",
							"occ-ocmem-opplugin",
							new Object[0]), eachEntry.getInt("seq")));
				}
			}
		}
	}

}
