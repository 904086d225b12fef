/*
 * Generic response envelope: status, message and total wrapped around a data payload whose type is
 * T.
 */
package com.veltetro.zishubroadcast.entity;

public class Base<T> {
    /**
     * 后台返回的数据均为以下4个字段，因此采取一个Base对象来接受，
     * 然后data字段是个泛型，可以通过具体指定Base<User> (这样data字段对应就是User)的方式来接受。
     */
    public int status;
    public String message;
    public T data;
    public int total;
}
