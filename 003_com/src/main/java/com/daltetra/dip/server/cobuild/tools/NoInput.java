/*
 * Marker request type: the tool IO accepts only null or empty-object parameters for it.
 */
package com.daltetra.dip.server.cobuild.tools;

public final class NoInput {
}
