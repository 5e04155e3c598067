/*
 * Contract for persisting one serialized access record received from the queue.
 */
package cn.syvatec.catalina.service;

public interface AccessService {
    void saveAccess(String accessStr);
}
