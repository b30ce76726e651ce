package it.valvatec.rest.model.auth;

import java.io.Serializable;

/**
 * One element of the "paywall" list of DataPaywall. No code reads its fields, so it maps none.
 */
public class PaywallItem implements Serializable {

}
