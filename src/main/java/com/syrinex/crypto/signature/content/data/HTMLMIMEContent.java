package com.syrinex.crypto.signature.content.data;

/**
 * An HTML document as a MIME body part, signed as an HTML report.
 */
public interface HTMLMIMEContent extends MIMEContent {

}
