/*
 * Has no fields or methods, so an instance carries no data.
 */
package com.daltetra.dip.server.cobuild.tools;

public final class VoidResult {
}
