package com.jalvedex.cross.promotion;

import android.app.AlertDialog;
import android.content.DialogInterface;

final class CrossPromotion$2$1$1 implements Runnable {
  final CrossPromotion$2$1 parent;

  CrossPromotion$2$1$1(CrossPromotion$2$1 parent) {
    this.parent = parent;
    
  }
  
  @Override
  public final void run() {
    // Must run on the main thread; it is posted through CrossPromotion.h.
    new AlertDialog.Builder(parent.parent.activity)
      .setMessage("Connect to internet and enjoy more wonderful FREE games!")
      .setPositiveButton("Connect", new CrossPromotion$2$1$1$2(this))
      .setNegativeButton("Skip", new DialogInterface.OnClickListener() {

        // Skip just closes the dialog.
        @Override
        public void onClick(DialogInterface dialog, int which) {
        }
        
      })
      .show();
  }
  
}
