package com.zf.cloudstorage;

/**
 * Native side of the cloud storage.
 */
public class ZNativeCloudStorageDelegate {
}
