/*
 * Carries one budget movement: the id of the balance record it targets, the amount to take from
 * that balance, and the dimensions (org, channel, currency, fee type, budget year) and source bill
 * details that describe it. Only the id and the amount have getters, and those two are what
 * BudgetCostsUpdateHelper reads. The other fields are only written in the code shown.
 */
package kd.occ.ocbase.common.entity;

import java.math.BigDecimal;
import java.util.Date;

/**
 * 预算费用：占用或释放预算余额的数据
 */
public class BudgetCosts {

    /**
     * Primary key of the budget balance record to load and reduce. It is 0 when never set.
     */
    private long id;
    private long orgId;
    private long channelId;
    private String sourceBill;
    private String sourceBillNo;
    private String number;
    /**
     * Amount subtracted from the balance's available amount. A null amount counts as zero in that
     * subtraction.
     */
    private BigDecimal availableAmount;
    private Date dateTime;
    private long feeTypeId;
    private long currencyId;
    private long budgetYearId;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public void setChannelId(long channelId) {
        this.channelId = channelId;
    }

    public void setSourceBill(String sourceBill) {
        this.sourceBill = sourceBill;
    }

    public void setSourceBillNo(String sourceBillNo) {
        this.sourceBillNo = sourceBillNo;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public BigDecimal getAvailableAmount() {
        return availableAmount;
    }

    public void setAvailableAmount(BigDecimal availableAmount) {
        this.availableAmount = availableAmount;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public void setFeeTypeId(long feeTypeId) {
        this.feeTypeId = feeTypeId;
    }

    public void setCurrencyId(long currencyId) {
        this.currencyId = currencyId;
    }

    public void setBudgetYearId(long budgetYearId) {
        this.budgetYearId = budgetYearId;
    }
}
