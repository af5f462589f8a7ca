/* Stand-in of the BBPOS WisePad SDK's CAPK (certificate authority public key) for this project. */
package com.bbpos.wisepad;

public class CAPK {
}
