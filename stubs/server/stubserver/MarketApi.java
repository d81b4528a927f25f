// Part of the stand-in game server (see GameServer): the market area's endpoint (amarket3.php) and
// ajson3.php methods (players put on and taken off the market, offers made, changed, deleted,
// accepted and declined, exchange offers, buyout clause, desired player, computer offer, transfer
// status), answered in the shapes ComdroidApi and PlayerJsonParser read.
//
// Seed sections of stubs/seed/market.json:
//   "market":          [{"player": 9001, "price": 900000}, ...]   players on the market; the owner is
//                      whoever has the player in "squads" (stubs/seed/lineup.json), else the computer (id 1)
//   "offers":          [{"id": 7001, "player": 9001, "from": 1002, "to": 1001, "price": 1000000,
//                        "status": "pending"|"accepted"|"declined"|"nullified", "created": "yyyy-MM-dd HH:mm:ss",
//                        "demanded": [ids], "offered": [ids]}, ...]   (demanded/offered only for exchange offers)
//   "transfersStatus": "processed" while no nightly transfer run is going on
// Accepting an offer moves the player(s) between the squads and the money between the accounts' "budget".
// The login flags of stubs/seed/accounts.json ("login": buyout_clause, market_summon_player,
// instant_offers, free_instant_offers) open the buyout clause, desired player and instant offer screens.
package stubserver;

import org.json.JSONArray;
import org.json.JSONObject;


/**
 * Serves the market requests of this test game server by reading and editing the shared seed state
 * in World: the "market" listings, the "offers" list, the "squads" lists and the accounts'
 * budgets. register binds each endpoint and ajson method name to a handler, and most handlers
 * first match the requesting account against the userid they are sent before changing anything.
 * Ownership is never stored on a player; owner scans the squads and falls back to the computer id
 * 1, so moving a player only means editing squad id arrays. Accepted offers, whether they come
 * through acceptOffer or through an ACCEPT item of calculateOffers, go through transfer, which
 * moves players and money and nullifies other pending offers for the same players. Taking a
 * listing off through withdraw nullifies the pending plain offers for that player.
 */
public class MarketApi {

    static final int COMPUTER = 1;

    static void register(GameServer server) {
        server.endpoint("amarket3.php", MarketApi::market);
        server.method("addTransferPlayer", MarketApi::addTransferPlayer);
        server.method("deleteTransferPlayer", MarketApi::deleteTransferPlayer);
        server.method("newOffer", (r, w) -> newOffer(r, w, false));
        server.method("directOffer", (r, w) -> newOffer(r, w, true));
        server.method("changeOffer", MarketApi::changeOffer);
        server.method("deleteOffer", MarketApi::deleteOffer);
        server.method("acceptOffer", (r, w) -> answerOffer(r, w, true));
        server.method("declineOffer", (r, w) -> answerOffer(r, w, false));
        server.method("calculateOffers", MarketApi::calculateOffers);
        server.method("payBuyoutClause", MarketApi::payBuyoutClause);
        server.method("addDesiredPlayerToMarket", MarketApi::addDesiredPlayer);
        server.method("getNewComputerOfferForPlayer", MarketApi::computerOffer);
        server.method("getTransfersStatus", (r, w) -> w.data.optString("transfersStatus", "processed"));
    }

    /** amarket3.php: the players on the market, the offers the account made or got, its budget. */
    static Object market(GameServer.Request r, World w) throws Exception {
        JSONObject me = w.account(r);
        if (me == null)
            return new JSONObject().put("error", "unknown user");
        JSONArray players = new JSONArray();
        for (int i = 0; i < w.list("market").length(); i++) {
            JSONObject entry = w.list("market").getJSONObject(i);
            int owner = owner(w, entry.getInt("player"));
            if (owner != COMPUTER && community(w, owner) != me.getInt("community"))
                continue;
            players.put(player(w, entry.getInt("player")).put("recommendedprice", entry.getInt("price")));
        }
        JSONArray current = new JSONArray();
        JSONArray historic = new JSONArray();
        for (int i = 0; i < w.list("offers").length(); i++) {
            JSONObject offer = w.list("offers").getJSONObject(i);
            if (offer.getInt("from") == me.getInt("id") || offer.getInt("to") == me.getInt("id"))
                (offer.getString("status").equals("pending") ? current : historic).put(offerJson(w, offer));
        }
        return new JSONObject()
                .put("transferPlayers", new JSONObject().put("status", "OK").put("players", players))
                .put("currentOffers", new JSONObject().put("status", "OK").put("players", current))
                .put("historicOffers", new JSONObject().put("status", "OK").put("players", historic))
                .put("budget", new JSONObject().put("budget", me.getInt("budget")));
    }

    /** addTransferPlayer: one player {userid, playerid, price}, or several {userid, items: [{tradableId, price}]}. */
    static Object addTransferPlayer(GameServer.Request r, World w) throws Exception {
        JSONObject me = w.account(r);
        JSONObject a = r.body.getJSONObject("action");
        if (me == null || a.optInt("userid") != me.getInt("id"))
            return World.error("unknown user");
        if (!a.has("items")) {
            String refused = putOnMarket(w, me, a.optInt("playerid"), a.optInt("price"));
            return refused == null ? World.ok() : World.error(refused);
        }
        JSONArray notPlaced = new JSONArray();
        JSONArray items = a.getJSONArray("items");
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            String refused = putOnMarket(w, me, item.optInt("tradableId"), item.optInt("price"));
            if (refused != null)
                notPlaced.put(new JSONObject().put("status", "error").put("tradableid", String.valueOf(item.optInt("tradableId"))).put("message", refused));
        }
        return World.ok().put("notPlaced", notPlaced);
    }

    static String putOnMarket(World w, JSONObject me, int playerId, int price) throws Exception {
        if (owner(w, playerId) != me.getInt("id"))
            return "The player is not in your squad";
        if (listing(w, playerId) != null)
            return "The player is already on the market";
        if (price <= 0)
            return "The price must be above zero";
        w.list("market").put(new JSONObject().put("player", playerId).put("price", price));
        return null;
    }

    /** deleteTransferPlayer: {userid, playerid} with one id or several separated by commas. */
    static Object deleteTransferPlayer(GameServer.Request r, World w) throws Exception {
        JSONObject me = w.account(r);
        JSONObject a = r.body.getJSONObject("action");
        if (me == null || a.optInt("userid") != me.getInt("id"))
            return World.error("unknown user");
        for (String id : a.optString("playerid").split(",")) {
            int playerId = Integer.parseInt(id.trim());
            if (listing(w, playerId) == null || owner(w, playerId) != me.getInt("id"))
                return World.error("The player is not on the market");
        }
        for (String id : a.optString("playerid").split(","))
            withdraw(w, Integer.parseInt(id.trim()));
        return World.ok();
    }

    /** newOffer (a player on the market) and directOffer (another manager's player off the market): {userid, playerid, price}. */
    static Object newOffer(GameServer.Request r, World w, boolean direct) throws Exception {
        JSONObject me = w.account(r);
        JSONObject a = r.body.getJSONObject("action");
        if (me == null || a.optInt("userid") != me.getInt("id"))
            return World.error("unknown user");
        int playerId = a.optInt("playerid");
        if (w.find("players", "id", playerId) == null)
            return World.error("Unknown player");
        int owner = owner(w, playerId);
        if (owner == me.getInt("id"))
            return World.error("The player is already in your squad");
        if (direct ? owner == COMPUTER || community(w, owner) != me.getInt("community") : listing(w, playerId) == null)
            return World.error(direct ? "The player can't be bought directly" : "The player is not on the market");
        if (pendingOffer(w, me.getInt("id"), playerId) != null)
            return World.error("You already made an offer for this player");
        String refused = checkPrice(w, me, playerId, a.optInt("price"));
        if (refused != null)
            return World.error(refused);
        w.list("offers").put(new JSONObject().put("id", w.nextId("offers")).put("player", playerId).put("from", me.getInt("id"))
                .put("to", owner).put("price", a.optInt("price")).put("status", "pending").put("created", World.now()));
        return World.ok();
    }

    /** The price rules of an offer: not under the price asked on the market, not over the budget. */
    static String checkPrice(World w, JSONObject me, int playerId, int price) throws Exception {
        JSONObject listed = listing(w, playerId);
        if (price <= 0 || listed != null && price < listed.getInt("price"))
            return "The offer is below the price asked";
        if (price > me.getInt("budget"))
            return "The offer is above your budget";
        return null;
    }

    /** changeOffer: {userid, offerid, price} for a pending offer of the account. */
    static Object changeOffer(GameServer.Request r, World w) throws Exception {
        JSONObject me = w.account(r);
        JSONObject a = r.body.getJSONObject("action");
        JSONObject offer = ownOffer(w, me, a);
        if (offer == null)
            return World.error("Unknown offer");
        String refused = checkPrice(w, me, offer.getInt("player"), a.optInt("price"));
        if (refused != null)
            return World.error(refused);
        offer.put("price", a.optInt("price"));
        return World.ok();
    }

    /** deleteOffer: {userid, offerid} takes back a pending offer of the account. */
    static Object deleteOffer(GameServer.Request r, World w) throws Exception {
        JSONObject offer = ownOffer(w, w.account(r), r.body.getJSONObject("action"));
        if (offer == null)
            return World.error("Unknown offer");
        remove(w, offer);
        return World.ok();
    }

    static void remove(World w, JSONObject offer) throws Exception {
        JSONArray offers = w.list("offers");
        for (int i = offers.length() - 1; i >= 0; i--)
            if (offers.getJSONObject(i) == offer)
                offers.remove(i);
    }

    static JSONObject ownOffer(World w, JSONObject me, JSONObject a) throws Exception {
        if (me == null || a.optInt("userid") != me.getInt("id"))
            return null;
        JSONObject offer = w.find("offers", "id", a.optLong("offerid"));
        if (offer == null || offer.getInt("from") != me.getInt("id") || !offer.getString("status").equals("pending"))
            return null;
        return offer;
    }

    /** acceptOffer / declineOffer: {userid, offerid} for a pending offer made to the account. */
    static Object answerOffer(GameServer.Request r, World w, boolean accept) throws Exception {
        JSONObject me = w.account(r);
        JSONObject a = r.body.getJSONObject("action");
        if (me == null || a.optInt("userid") != me.getInt("id"))
            return World.error("unknown user");
        JSONObject offer = w.find("offers", "id", a.optLong("offerid"));
        if (offer == null || offer.getInt("to") != me.getInt("id") || !offer.getString("status").equals("pending"))
            return World.error("Unknown offer");
        if (!accept) {
            offer.put("status", "declined");
            return World.ok();
        }
        String refused = transfer(w, offer);
        return refused == null ? World.ok() : World.error(refused);
    }

    /**
     * Carries out an accepted offer: the demanded players go from the recipient to the offerer, the
     * offered ones the other way, the price from the offerer to the recipient. Other pending offers
     * for the players moved are nullified.
     */
    static String transfer(World w, JSONObject offer) throws Exception {
        int from = offer.getInt("from");
        int to = offer.getInt("to");
        JSONArray demanded = offer.optJSONArray("demanded") != null ? offer.getJSONArray("demanded") : new JSONArray().put(offer.getInt("player"));
        JSONArray offered = offer.optJSONArray("offered") != null ? offer.getJSONArray("offered") : new JSONArray();
        for (int i = 0; i < demanded.length(); i++)
            if (owner(w, demanded.getInt(i)) != to)
                return "The player is no longer in your squad";
        for (int i = 0; i < offered.length(); i++)
            if (owner(w, offered.getInt(i)) != from)
                return "The players offered are no longer in the buyer's squad";
        int price = offer.getInt("price");
        JSONObject buyer = from == COMPUTER ? null : w.find("accounts", "id", from);
        JSONObject seller = to == COMPUTER ? null : w.find("accounts", "id", to);
        if (price > 0 && buyer != null && buyer.getInt("budget") < price)
            return "The buyer's budget is too low";
        if (price < 0 && seller != null && seller.getInt("budget") < -price)
            return "Your budget is too low";
        for (int i = 0; i < demanded.length(); i++)
            move(w, demanded.getInt(i), from);
        for (int i = 0; i < offered.length(); i++)
            move(w, offered.getInt(i), to);
        if (buyer != null)
            buyer.put("budget", buyer.getInt("budget") - price);
        if (seller != null)
            seller.put("budget", seller.getInt("budget") + price);
        offer.put("status", "accepted");
        for (int i = 0; i < w.list("offers").length(); i++) {
            JSONObject other = w.list("offers").getJSONObject(i);
            if (other != offer && other.getString("status").equals("pending") && (World.contains(demanded, other.getInt("player")) || World.contains(offered, other.getInt("player"))))
                other.put("status", "nullified");
        }
        return null;
    }

    /**
     * calculateOffers: {userid, offers: [{type NEW|CHANGE|DELETE|ACCEPT, offerid, tradableid, price}]};
     * exchange offers (exchange 1) carry tradables_demanded and tradables_offered. Exchange offers
     * are answered item by item in "response"; a refused plain offer refuses the whole call.
     */
    static Object calculateOffers(GameServer.Request r, World w) throws Exception {
        JSONObject me = w.account(r);
        JSONObject a = r.body.getJSONObject("action");
        if (me == null || a.optInt("userid") != me.getInt("id"))
            return World.error("unknown user");
        JSONArray offers = a.optJSONArray("offers") == null ? new JSONArray() : a.getJSONArray("offers");
        JSONArray response = new JSONArray();
        for (int i = 0; i < offers.length(); i++) {
            JSONObject item = offers.getJSONObject(i);
            String refused = item.optInt("exchange") == 1 ? exchange(w, me, item) : plain(w, me, item);
            if (refused != null && item.optInt("exchange") != 1)
                return World.error(refused);
            response.put(refused == null ? new JSONObject().put("status", "ok")
                    : new JSONObject().put("status", "error").put("message", refused));
        }
        if (response.length() == 0)
            response.put(new JSONObject().put("status", "error").put("message", "No offer given"));
        return new JSONObject().put("status", "OK").put("response", response);
    }

    static String plain(World w, JSONObject me, JSONObject item) throws Exception {
        String type = item.optString("type");
        int playerId = item.optInt("tradableid");
        if (type.equals("NEW")) {
            if (listing(w, playerId) == null || owner(w, playerId) == me.getInt("id"))
                return "The player is not on the market";
            if (pendingOffer(w, me.getInt("id"), playerId) != null)
                return "You already made an offer for this player";
            String refused = checkPrice(w, me, playerId, item.optInt("price"));
            if (refused == null)
                w.list("offers").put(new JSONObject().put("id", w.nextId("offers")).put("player", playerId).put("from", me.getInt("id"))
                        .put("to", owner(w, playerId)).put("price", item.optInt("price")).put("status", "pending").put("created", World.now()));
            return refused;
        }
        JSONObject offer = w.find("offers", "id", item.optLong("offerid"));
        if (offer == null || offer.getInt("from") != me.getInt("id") || !offer.getString("status").equals("pending"))
            return "Unknown offer";
        if (type.equals("DELETE")) {
            remove(w, offer);
            return null;
        }
        String refused = type.equals("CHANGE") ? checkPrice(w, me, offer.getInt("player"), item.optInt("price")) : "Unknown offer type";
        if (refused == null)
            offer.put("price", item.optInt("price"));
        return refused;
    }

    static String exchange(World w, JSONObject me, JSONObject item) throws Exception {
        String type = item.optString("type");
        JSONArray demanded = item.optJSONArray("tradables_demanded") == null ? new JSONArray() : item.getJSONArray("tradables_demanded");
        JSONArray offered = item.optJSONArray("tradables_offered") == null ? new JSONArray() : item.getJSONArray("tradables_offered");
        if (type.equals("ACCEPT")) {
            JSONObject offer = w.find("offers", "id", item.optLong("offerid"));
            if (offer == null || offer.getInt("to") != me.getInt("id") || !offer.getString("status").equals("pending"))
                return "Unknown offer";
            return transfer(w, offer);
        }
        JSONObject offer = null;
        if (type.equals("CHANGE")) {
            offer = w.find("offers", "id", item.optLong("offerid"));
            if (offer == null || offer.getInt("from") != me.getInt("id") || !offer.getString("status").equals("pending"))
                return "Unknown offer";
        } else if (!type.equals("NEW"))
            return "Unknown offer type";
        if (demanded.length() == 0)
            return "No player demanded";
        int to = owner(w, demanded.getInt(0));
        if (to == me.getInt("id") || to == COMPUTER)
            return "The players demanded must belong to another manager";
        for (int i = 0; i < demanded.length(); i++)
            if (owner(w, demanded.getInt(i)) != to)
                return "The players demanded must belong to one manager";
        for (int i = 0; i < offered.length(); i++)
            if (owner(w, offered.getInt(i)) != me.getInt("id"))
                return "The players offered must be in your squad";
        if (item.optInt("price") > me.getInt("budget"))
            return "The offer is above your budget";
        if (offer == null) {
            offer = new JSONObject().put("id", w.nextId("offers")).put("from", me.getInt("id")).put("status", "pending").put("created", World.now());
            w.list("offers").put(offer);
        }
        offer.put("player", demanded.getInt(0)).put("to", to).put("price", item.optInt("price"))
                .put("demanded", demanded).put("offered", offered);
        return null;
    }

    /**
     * payBuyoutClause: [userid, communityid, playerid, ownerid]; needs the buyout clause on: the
     * community's settings (admin seed) when they carry buyout_clause, else the account's login flag
     * (accounts.json "login"), which the login reports to the app.
     */
    static Object payBuyoutClause(GameServer.Request r, World w) throws Exception {
        JSONObject me = w.account(r);
        JSONArray a = r.body.getJSONArray("action");
        if (me == null || a.optInt(0) != me.getInt("id") || a.optInt(1) != me.getInt("community"))
            return World.error("unknown user");
        JSONObject settings = w.find("communitySettings", "community", me.getInt("community"));
        JSONObject flags = me.optJSONObject("login");
        String on = settings != null && settings.has("buyout_clause") ? settings.optString("buyout_clause")
                : flags == null ? "" : String.valueOf(flags.opt("buyout_clause"));
        if (!on.equals("true"))
            return World.error("The buyout clause is not active in this community");
        int playerId = a.optInt(2);
        int owner = owner(w, playerId);
        if (owner == COMPUTER || owner == me.getInt("id") || owner != a.optInt(3))
            return World.error("The player can't be bought out");
        int price = (int) (w.find("players", "id", playerId).getInt("quotedprice") * Double.parseDouble(settings == null ? "1.5" : settings.optString("buyout_clause_factor", "1.5")));
        if (price > me.getInt("budget"))
            return World.error("The buyout clause is above your budget");
        JSONObject seller = w.find("accounts", "id", owner);
        move(w, playerId, me.getInt("id"));
        withdraw(w, playerId);
        me.put("budget", me.getInt("budget") - price);
        seller.put("budget", seller.getInt("budget") + price);
        return World.ok().put("budget", new JSONObject().put("budget", me.getInt("budget")));
    }

    /** addDesiredPlayerToMarket: [userid, communityid, playerid, true, dryrun] puts a computer player on the market. */
    static Object addDesiredPlayer(GameServer.Request r, World w) throws Exception {
        JSONObject me = w.account(r);
        JSONArray a = r.body.getJSONArray("action");
        if (me == null || a.optInt(0) != me.getInt("id"))
            return World.error("unknown user");
        JSONObject player = w.find("players", "id", a.optInt(2));
        if (player == null || owner(w, a.optInt(2)) != COMPUTER)
            return World.error("The player doesn't belong to the computer");
        if (listing(w, a.optInt(2)) != null)
            return World.error("The player is already on the market");
        if (!a.optBoolean(4))
            w.list("market").put(new JSONObject().put("player", a.optInt(2)).put("price", player.getInt("quotedprice")));
        return new JSONObject().put("status", "OK");
    }

    /** getNewComputerOfferForPlayer: [userid, communityid, playerid, true, dryrun]: the computer offers the quoted price. */
    static Object computerOffer(GameServer.Request r, World w) throws Exception {
        JSONObject me = w.account(r);
        JSONArray a = r.body.getJSONArray("action");
        if (me == null || a.optInt(0) != me.getInt("id"))
            return World.error("unknown user");
        int playerId = a.optInt(2);
        if (owner(w, playerId) != me.getInt("id"))
            return World.error("The player is not in your squad");
        if (pendingOffer(w, COMPUTER, playerId) != null)
            return World.error("The computer already made an offer for this player");
        if (!a.optBoolean(4))
            w.list("offers").put(new JSONObject().put("id", w.nextId("offers")).put("player", playerId).put("from", COMPUTER)
                    .put("to", me.getInt("id")).put("price", w.find("players", "id", playerId).getInt("quotedprice"))
                    .put("status", "pending").put("created", World.now()));
        return new JSONObject().put("status", "OK").put("budget", new JSONObject().put("budget", me.getInt("budget")));
    }

    // ---- state helpers ----

    /** The manager whose squad holds the player, or the computer. */
    public static int owner(World w, int playerId) throws Exception {
        JSONArray squads = w.list("squads");
        for (int i = 0; i < squads.length(); i++)
            if (World.contains(squads.getJSONObject(i).getJSONArray("players"), playerId))
                return squads.getJSONObject(i).getInt("manager");
        return COMPUTER;
    }

    /** Moves a player into the squad of the manager (out of every squad for the computer) and off the market. */
    static void move(World w, int playerId, int manager) throws Exception {
        JSONArray squads = w.list("squads");
        for (int i = 0; i < squads.length(); i++) {
            JSONArray ids = squads.getJSONObject(i).getJSONArray("players");
            for (int j = ids.length() - 1; j >= 0; j--)
                if (ids.getInt(j) == playerId)
                    ids.remove(j);
        }
        if (manager != COMPUTER) {
            JSONObject squad = w.find("squads", "manager", manager);
            if (squad == null)
                squads.put(squad = new JSONObject().put("manager", manager).put("players", new JSONArray()));
            squad.getJSONArray("players").put(playerId);
        }
        JSONArray market = w.list("market");
        for (int i = market.length() - 1; i >= 0; i--)
            if (market.getJSONObject(i).getInt("player") == playerId)
                market.remove(i);
    }

    /** Takes a player off the market; the pending offers for it lapse. */
    static void withdraw(World w, int playerId) throws Exception {
        JSONArray market = w.list("market");
        for (int i = market.length() - 1; i >= 0; i--)
            if (market.getJSONObject(i).getInt("player") == playerId)
                market.remove(i);
        for (int i = 0; i < w.list("offers").length(); i++) {
            JSONObject offer = w.list("offers").getJSONObject(i);
            if (offer.getInt("player") == playerId && offer.getString("status").equals("pending") && offer.optJSONArray("demanded") == null)
                offer.put("status", "nullified");
        }
    }

    static JSONObject listing(World w, int playerId) throws Exception {
        return w.find("market", "player", playerId);
    }

    static JSONObject pendingOffer(World w, int from, int playerId) throws Exception {
        for (int i = 0; i < w.list("offers").length(); i++) {
            JSONObject offer = w.list("offers").getJSONObject(i);
            if (offer.getInt("from") == from && offer.getInt("player") == playerId && offer.getString("status").equals("pending"))
                return offer;
        }
        return null;
    }

    static int community(World w, int accountId) throws Exception {
        JSONObject account = w.find("accounts", "id", accountId);
        return account == null ? 0 : account.getInt("community");
    }

    static String name(World w, int accountId) throws Exception {
        JSONObject account = w.find("accounts", "id", accountId);
        return account == null ? "Computer" : account.getString("fullname");
    }

    /** A player as the market lists it: the lineup seed's fields, its club's name, its owner. */
    static JSONObject player(World w, int playerId) throws Exception {
        JSONObject seed = w.find("players", "id", playerId);
        JSONObject p = new JSONObject(seed.toString());
        JSONObject club = w.find("clubs", "id", seed.opt("clubid"));
        if (club != null)
            p.put("club", club.getString("name"));
        int owner = owner(w, playerId);
        return p.put("ownerid", owner).put("owner", name(w, owner));
    }

    static JSONObject offerJson(World w, JSONObject offer) throws Exception {
        JSONObject p = w.find("players", "id", offer.getInt("player"));
        JSONObject o = new JSONObject()
                .put("offerid", offer.getInt("id")).put("id", p.getInt("id")).put("name", p.getString("name"))
                .put("position", p.getString("position")).put("clubid", p.getInt("clubid"))
                .put("quotedprice", p.getInt("quotedprice")).put("price", offer.getInt("price"))
                .put("fromuserid", offer.getInt("from")).put("fromusername", name(w, offer.getInt("from")))
                .put("touserid", offer.getInt("to")).put("tousername", name(w, offer.getInt("to")))
                .put("offerstatus", offer.getString("status")).put("datecreated", offer.getString("created"))
                .put("offer_type", offer.has("demanded") ? "exchange" : "offer");
        if (offer.has("demanded")) {
            JSONArray demanded = new JSONArray();
            JSONArray offered = new JSONArray();
            for (int i = 0; i < offer.getJSONArray("demanded").length(); i++)
                demanded.put(player(w, offer.getJSONArray("demanded").getInt(i)));
            for (int i = 0; i < offer.getJSONArray("offered").length(); i++)
                offered.put(player(w, offer.getJSONArray("offered").getInt(i)));
            o.put("tradablesDemanded", demanded).put("tradablesOffered", offered);
        }
        return o;
    }
}
