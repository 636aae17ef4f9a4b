// Stand-in for the Soma SDK's purchase result (the stand-in never pays, so none is ever made).
package com.braranor.somasdk.purchase;

public class PurchaseResult {
}
