/*
 * Callback that receives a result code and order ID on completion.
 */
package cn.synoza.oos.bssAdapter.server;

import cn.synoza.common.BaseException;

import java.io.IOException;

public interface CallbackListener {
	public void onComplete(int resultCode, String orderId) throws BaseException, IOException;
}
