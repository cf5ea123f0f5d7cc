package com.melrolia.cloudagent.service;

/**
 * The cloud service's binder: the screens name the request and the cloud, then start it; the
 * outcome comes back as the broadcast com.melrolia.cloudagent.RegisterStatus.
 */
interface ICloudService {
    void setCloudServer(String mode, int id);
    void doAuth(String mode, int id);
    void LogoutServer(int id);
}
