/*
 * Declares an empty final class with no members.
 */
package com.obberex.app;

public final class AntiScamContent$$ExternalSyntheticBackport0 {
}
