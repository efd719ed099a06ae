/*
 * Carries no data; the type alone signals a close.
 */
package com.belretra.esignsdk.data;

public class CloseEvent {
}
