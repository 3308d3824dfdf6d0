package com.alipay.drabelio.face.deepfake.dat;

public final class R {
  private R() {}
}
