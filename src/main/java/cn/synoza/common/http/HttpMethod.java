package cn.synoza.common.http;

/** The HTTP methods the handlers compare with a request's method. */
public enum HttpMethod {
    GET, PUT, POST, DELETE
}
