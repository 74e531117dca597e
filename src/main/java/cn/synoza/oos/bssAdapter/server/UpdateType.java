package cn.synoza.oos.bssAdapter.server;

/*
 * 对象状态的变化类型
 */
public enum UpdateType {
	//基本信息的变化
	BASE,
	//密码重置
	PASSWORD,
	//冻结
	FREEZE,
	//解冻
	UNFREEZE,
	//激活
	ACTIVE,
	//备注
	COMMENT,
	//删除
	DELETE,
	//权限
	PERMISSION,
	//邮箱改变
	Email, 
	//客户升级类型
	CHANGEUSERTYPE,
	//违规冻结
	VIOLATIONFREEZE,
	//违规解冻
	VIOLATIONUNFREEZE;

}
