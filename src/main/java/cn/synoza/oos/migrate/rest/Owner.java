package cn.synoza.oos.migrate.rest;

/*
 * 获取到的Owner信息
 */
public class Owner {
	/**
	 * 用户的id 
	 */
	public String id;
	
	/**
	 * 显示的名称
	 */
	public String displayName;
}
