package com.jalvedex.cross.promotion;

import com.jalvedex.cross.net.RequestCallback;
import com.jalvedex.cross.utils.CommonUtils;
import com.jalvedex.cross.utils.NetUtils;

import java.net.URLConnection;

final class CrossPromotion$4 implements RequestCallback {
  private CrossPromotion promotion;
  
  CrossPromotion$4(CrossPromotion promotion) {
    this.promotion = promotion;
    
  }
  
  @Override
  public final void onSuccess(URLConnection conn) {
    String content = NetUtils.readContent(conn);
    // A body that does not parse as an int gives -1.
    promotion.ppyPoint = CommonUtils.parseInt(content, -1);
    CommonUtils.log("finished before interrrupt content = " + content);
  }
  
  @Override
  public final void onFailure(int statuscode) {
    // Any failure status resets the balance to -1.
    promotion.ppyPoint = -1;
    CommonUtils.log("Failed before interrrupt + statuscode = " + statuscode);
  }
}
