package com.selrara.fiinote.payment;

public final class PurchaseManager {
}
