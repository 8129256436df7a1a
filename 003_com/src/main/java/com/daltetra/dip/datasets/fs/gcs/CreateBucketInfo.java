package com.daltetra.dip.datasets.fs.gcs;

/**
 * What a new bucket is made with: its name, and optionally its location and storage class.
 */
public class CreateBucketInfo {
    public String bucketName;
    public String location;
    public String storageClass;
}
