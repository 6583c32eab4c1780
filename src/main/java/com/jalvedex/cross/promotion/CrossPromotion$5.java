package com.jalvedex.cross.promotion;

import com.jalvedex.cross.net.RequestCallback;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.NetUtils;

import java.net.URLConnection;

final class CrossPromotion$5 implements RequestCallback {
  private CrossPromotion promotion;
  
  CrossPromotion$5(CrossPromotion promotion) {
    this.promotion = promotion;
  }
  
  @Override
  public final void onSuccess(URLConnection conn) {
    String content = NetUtils.readContent(conn);
    // A body that does not parse as an int gives -5.
    promotion.consumeResult = CommonUtils.parseInt(content, -5);
    CommonUtils.log("consume finished before interrrupt content = " + content);
  }
  
  @Override
  public final void onFailure(int statuscode) {
    // Failure uses the same -5 as a missing consume URL.
    promotion.consumeResult = -5;
    CommonUtils.log("consumeFailed before interrrupt + statuscode = " + statuscode);
  }
}
