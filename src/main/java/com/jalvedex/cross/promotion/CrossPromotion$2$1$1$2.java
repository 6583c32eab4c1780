package com.jalvedex.cross.promotion;

import android.content.DialogInterface;

final class CrossPromotion$2$1$1$2 implements DialogInterface.OnClickListener {
  private CrossPromotion$2$1$1 parent;

  CrossPromotion$2$1$1$2(CrossPromotion$2$1$1 parent) {
    this.parent = parent;
  }
  
  @Override
  public final void onClick(DialogInterface dialogInterface, int i) {
    // Opens wireless settings from the activity that requested the panel or ad.
    parent.parent.parent.promotion.openWirelessSetting(parent.parent.parent.activity);
  }
}
