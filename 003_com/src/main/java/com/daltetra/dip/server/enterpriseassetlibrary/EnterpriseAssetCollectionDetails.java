/*
 * Plain holder pairing a collection's id with its name.
 */
package com.daltetra.dip.server.enterpriseassetlibrary;

public class EnterpriseAssetCollectionDetails {
    public String id;
    public String name;
}
