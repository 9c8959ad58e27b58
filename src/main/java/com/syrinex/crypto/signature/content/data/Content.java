package com.syrinex.crypto.signature.content.data;

/**
 * Data that can be signed.
 */
public interface Content {

}
