/*
 * Package-private constants: a "Content-CRC" header name and the request paths under
 * /migrate/api/v1.
 */
package cn.synoza.oos.migrate;

public class MigrateConsts {
	static final String CONTENT_CRC = "Content-CRC";
	//获取任务
	static final String URL_GET_DUTY = "/migrate/api/v1/getDuty";
	//任务回调
	static final String URL_CALLBACK = "/migrate/api/v1/callback";
	//获取状态
	static final String URL_GET_STATUS = "/migrate/api/v1/getStatus";
	static final String URL_SET_THREAD_COUNT = "/migrate/api/v1/setThreadCount";
	static final String URL_RESEND_MIGRATING = "/migrate/api/v1/resendMigrating";
}
