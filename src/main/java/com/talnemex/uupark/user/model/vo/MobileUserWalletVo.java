/*
 * Wallet data: the balance in fen (1250 means 12.50 yuan), the list of date groups and the flat
 * list of ledger entries.
 */
package com.talnemex.uupark.user.model.vo;

import java.util.List;

/**
 * 钱包：余额（分）、日期分组和账单记录。
 */
public class MobileUserWalletVo {

    private Integer money;
    private List<String> dateList;
    private List<MobileUserIncomeVo> incomeVos;

    public Integer getMoney() {
        return money;
    }

    public List<String> getDateList() {
        return dateList;
    }

    public List<MobileUserIncomeVo> getIncomeVos() {
        return incomeVos;
    }
}
