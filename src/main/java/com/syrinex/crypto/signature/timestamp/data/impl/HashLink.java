/*
 * Reads three hash values (previous, current, next) from a CMS attribute table. It first looks for
 * the attribute under HASH_LINK_OID, whose first value is a sequence wrapping the three octet
 * strings. Failing that, it looks under BASE_OID, whose values are the three octet strings
 * themselves.
 */
package com.syrinex.crypto.signature.timestamp.data.impl;

import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;

public class HashLink {

        private static final String BASE_OID_STRING = "1.3.6.1.4.1.18332.7";
        private static final DERObjectIdentifier BASE_OID =
            new DERObjectIdentifier(BASE_OID_STRING);
        private static final String HASH_LINK_OID_STRING = BASE_OID_STRING + ".1";
        private static final DERObjectIdentifier HASH_LINK_OID =
            new DERObjectIdentifier(HASH_LINK_OID_STRING);

        /**
         * Each hash starts as a zero-length array, so the getters return an empty array rather
         * than null when the table holds neither attribute.
         */
        private byte[] previousHash = new byte[0];
        private byte[] currentHash = new byte[0];
        private byte[] nextHash = new byte[0];

        /**
         * If both attributes are present, only the HASH_LINK_OID one is read.
         */
        public HashLink(AttributeTable attributes) {
            Attribute hashLink2 = attributes.get(HASH_LINK_OID);
            if (hashLink2 != null) {
                ASN1Set attrValues = hashLink2.getAttrValues();
                ASN1Sequence asn1Sequence =
                    (ASN1Sequence)attrValues.getObjectAt(0);
                setData(asn1Sequence.getObjects());
            } else {
                Attribute hashLink1 = attributes.get(BASE_OID);
                if (hashLink1 != null) {
                    ASN1Set attrValues = hashLink1.getAttrValues();
                    setData(attrValues.getObjects());
                }
            }
        }

        /**
         * Takes the first three elements in order as previous, current and next, and ignores any
         * extra ones. Fewer than three elements makes nextElement throw, and a non-octet-string
         * element fails the cast. All three casts happen before any assignment, so a failure
         * leaves the fields unchanged.
         */
        protected void setData(Enumeration enumData) {
            DEROctetString previousEncodable =
                (DEROctetString)enumData.nextElement();
            DEROctetString currentEncodable =
                (DEROctetString)enumData.nextElement();
            DEROctetString nextEncodable =
                (DEROctetString)enumData.nextElement();
            previousHash = previousEncodable.getOctets();
            currentHash = currentEncodable.getOctets();
            nextHash = nextEncodable.getOctets();
        }

        public byte[] getPreviousHash() {
            return previousHash;
        }

        public byte[] getCurrentHash() {
            return currentHash;
        }

        public byte[] getNextHash() {
            return nextHash;
        }
}
