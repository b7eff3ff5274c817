// Part of the backend stand-in: registers the request handlers of every area.
package server;

final class Api {
    private Api() {
    }

    static void registerAll(BackendServer s) {
        AccountApi.register(s);
        HomeApi.register(s);
        MessageApi.register(s);
        StoreApi.register(s);
        OrderApi.register(s);
        WalletApi.register(s);
        OfferApi.register(s);
        BoutiqueApi.register(s);
        BiddingApi.register(s);
    }
}
