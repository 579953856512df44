package com.minefen.flow_manager.Activity.settings;

public enum SettingKey {
    //是否开启远程模式
    REMOTE_MODE,
    //远程模式Action发送时间间隔
    REMOTE_RATE,
    //流量检测信息保存
    DETECT_FLOW,
    /**
     * Kept in megabytes in preferences. getSettings returns them in bytes as Long.
     */
    BF_FLOW,
    OV_FLOW,
    //流量检测年
    DATE_YEAR,
    //流量监测月
    DATE_MONTH,
    //流量监测日
    DATE_DATE,
    //开启提示音
    SOUND,
    //开启振动
    VIBRATOR,
    //is relx memo activate
    RELX_MEMO_SWITCH,
    RELX_MEMO_TIME,
    //应用波动性提醒过滤
    RELX_MEMO_FILTER,
    //是否用通知播报波动性变化
    RELX_MEMO_NOTI
}
