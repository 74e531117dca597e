package cn.synoza.oos.bssAdapter.server;

/**
 * Constants that share a name prefix are variants of one kind of task.
 */
public enum TaskType{
	ORDERBILLTASK_SEND, ORDERBILLTASK_CALL, //订单消费账单
	PERMISSIONTASK, //订单索引 ，权限控制
	SESSIONTASK,
	USERUPDATETASK_UDP, USERUPDATETASK_REG, //客户信息
	UPDATEROLE_REG, UPDATEROLE_UDP, UPDATEROLE_DEL, //角色信息
	UPDATEUSERROLE_REG, UPDATEUSERROLE_DEL;//角色与用户的关系

}
