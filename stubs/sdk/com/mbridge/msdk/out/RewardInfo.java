// Stand-in for the Mintegral SDK: RewardInfo, passed on close, written from the project's callers only
// (they use no member of it).
package com.mbridge.msdk.out;

public class RewardInfo {
}
