/*
 * Immutable pair of the store user ID and marketplace for the signed-in user.
 */
package com.alradex.amazon;

class IapUser
{
   private final String marketplace;
   private final String userId;
   
   IapUser(final String userId, final String marketplace)
   {
      this.userId = userId;
      this.marketplace = marketplace;
   }
   
   String getMarketplace() { return marketplace; }
   String getUserId() { return userId; }
}
