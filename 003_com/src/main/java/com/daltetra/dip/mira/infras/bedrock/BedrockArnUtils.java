/*
 * Extracts an ARN's account ID, returning null when the ARN is blank, has under five
 * colon-separated fields, or has a non-digit account field.
 */
package com.daltetra.dip.mira.infras.bedrock;

import org.apache.commons.lang.StringUtils;

final class BedrockArnUtils {

    private BedrockArnUtils() {
    }

    static String extractAccountIdFromArn(String arn) {
        if (StringUtils.isBlank(arn)) {
            return null;
        }
        final String[] parts = arn.split(":");
        // arn:partition:service:region:account-id:... -> the account ID is at index 4
        if (parts.length < 5) {
            return null;
        }
        final String accountId = StringUtils.trimToNull(parts[4]);
        if (accountId == null) {
            return null;
        }
        // For "arn:aws:iam::123:role/x", index 4 is "123", which passes this check.
        for (int i = 0; i < accountId.length(); i++) {
            if (!Character.isDigit(accountId.charAt(i))) {
                return null;
            }
        }
        return accountId;
    }
}
