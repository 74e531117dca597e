package cn.synoza.common.ganglia;

/** Metric names, types, units and groups reported to Ganglia. */
public class GangliaConsts {
    public static final String PUT_HOT_OBJECT_COUNT = "PutHotObjectCount";
    public static final String PUT_HOT_OBJECT_MAX_TIMES = "PutHotObjectMaxTimes";
    public static final String YTYPE_INT32 = "int32";
    public static final String YNAME_NUM = "num";
    public static final String GROUP_NAME_HOT_OBJECT = "OOS_HOT_OBJECT";
}
