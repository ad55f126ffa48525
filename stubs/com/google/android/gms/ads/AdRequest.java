// Stand-in for the Google Mobile Ads AdRequest, which is not served here: the app builds one for
// its banner, and nothing is ever requested with it.
package com.google.android.gms.ads;

import android.location.Location;

public class AdRequest {
   public static class Builder {
      public Builder setLocation(Location location) {
         return this;
      }

      public AdRequest build() {
         return new AdRequest();
      }
   }
}
