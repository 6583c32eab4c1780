package com.jalvedex.cross.promotion;

final class CrossPromotion$2$1 implements com.jalvedex.cross.promotion.CrossPromotion$ConnectedDelegate {
  final CrossPromotion$2 parent;

  CrossPromotion$2$1(CrossPromotion$2 parent) {
    this.parent = parent;
  }

  @Override
  public final void finished(boolean isSuccess) {
    
    // Dismissed on both outcomes so the loading dialog never stays up.
    parent.promotion.dismissProgess();

    if (isSuccess) {

      if (parent.panelMode) {
        // panelMode chooses between the panel and the full screen ad.
        parent.promotion.panel(parent.activity, parent.showType);
      } else {
        parent.promotion.showFullIntent(parent.activity);
      }
    } else {
      
      // This callback may come off the main thread, so the dialog is posted to the handler.
      CrossPromotion.h.post(new CrossPromotion$2$1$1(this));
    }

  }
}
