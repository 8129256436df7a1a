/*
 * Six enterprise asset kinds, matching the asset sections of the library DAO.
 */
package com.daltetra.dip.enterpriseassetlibrary;

import com.daltetra.j2ts.annotations.UIModel;

@UIModel
public enum SupportedEnterpriseAssetType {
    PROJECT,
    PROMPT,
    PROMPT_TEMPLATE,
    EMAIL_TEMPLATE,
    CODE_SAMPLE,
    STARTER_CODE_TEMPLATE;
}
