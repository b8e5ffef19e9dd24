/*
 * Mutable holder that pairs a group label with the income records listed under it. Both fields
 * start null and are filled through the setters, and the list reference is stored as given, not
 * copied.
 */
package com.talnemex.uupark.user.model;

import com.talnemex.uupark.user.model.vo.MobileUserIncomeVo;

import java.util.List;

/**
 * 账单分组：一个日期及其下的账单记录。
 */
public class GroupStatusEntity {

    private String groupName;
    private List<MobileUserIncomeVo> childList;

    public String getGroupName() {
        return groupName;
    }

    public void setGroupName(String groupName) {
        this.groupName = groupName;
    }

    public List<MobileUserIncomeVo> getChildList() {
        return childList;
    }

    public void setChildList(List<MobileUserIncomeVo> childList) {
        this.childList = childList;
    }
}
