/*
 * Turns a raw HTTP response into a result object for ServiceClient.handleResponse.
 */
package cn.synoza.oos.common.http;

import org.apache.http.HttpResponse;

public interface ResponseHandler {
  Object handle(HttpResponse response) throws RuntimeException;
}
