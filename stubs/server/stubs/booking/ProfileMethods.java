/*
 * Stand-in for the booking server: its profile methods. Sign-in by username and password, by phone
 * number with an SMS code, by Google or Facebook; sign-up and profile changes; phone activation;
 * password change and recovery; affiliate preferences. Results in the shapes of the app's Ws_* classes.
 */
package stubs.booking;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.Map;

import static stubs.booking.BookingState.Customer;
import static stubs.booking.BookingState.Refusal;
import static stubs.booking.BookingState.as;
import static stubs.booking.BookingState.blank;
import static stubs.booking.BookingState.bool;
import static stubs.booking.BookingState.integer;
import static stubs.booking.BookingState.obj;
import static stubs.booking.BookingState.phoneKey;
import static stubs.booking.BookingState.str;
import static stubs.booking.BookingState.tree;

final class ProfileMethods {

    private ProfileMethods() {
    }

    static void register(Map<String, BookingServerStandIn.Method> m, BookingState s) {
        m.put("ProfileSignIn", p -> {
            JsonObject a = obj(p);
            String username = str(a, "username");
            Customer c = blank(username) ? null : s.find(x -> username.trim().equalsIgnoreCase(x.profile.getUsername()));
            if (c == null || c.password == null || !c.password.equals(str(a, "password"))) {
                throw new Refusal("Invalid username or password");
            }
            return tree(c.profile);
        });
        m.put("SaveProfile", p -> {
            JsonObject a = obj(p);
            Ws_Profile in = as(a.get("profile"), Ws_Profile.class);
            Customer c;
            if (in.getCustId() <= 0) {
                s.checkUnique(null, in.getEmail(), in.getPhoneNumber());
                c = s.newCustomer(in);
            } else {
                c = s.customer(in.getCustId());
                s.checkUnique(c, in.getEmail(), in.getPhoneNumber());
                Ws_Profile pr = c.profile;
                if (phoneKey(in.getPhoneNumber()) == null || !phoneKey(in.getPhoneNumber()).equals(phoneKey(pr.getPhoneNumber()))) {
                    pr.setPhoneNumberActive(false);
                    pr.setActive(false);
                }
                pr.setNameFirst(in.getNameFirst());
                pr.setNameLast(in.getNameLast());
                pr.setEmail(in.getEmail());
                pr.setPhoneNumber(in.getPhoneNumber());
                pr.setDefaultGratuityPct(in.getDefaultGratuityPct());
                pr.setChargeAgree(in.isChargeAgree());
            }
            if (str(a, "alephPassword") != null) {
                c.profile.setHasAlephProfile(true);
            }
            return tree(c.profile);
        });
        m.put("GetProfileInfo", p -> tree(s.customer(integer(obj(p), "custId")).profile));
        // Sign-out is the app's own business; the server only answers with the profile.
        m.put("LogOut", p -> tree(s.customer(integer(obj(p), "custId")).profile));

        // Phone activation: active means the phone number was confirmed with a code sent to it.
        m.put("ReqProfileActivation", p -> {
            JsonObject a = obj(p);
            Customer c = s.customer(as(a.get("profile"), Ws_Profile.class).getCustId());
            JsonObject r = new JsonObject();
            if (c.profile.isActive()) {
                r.addProperty("active", true);
            } else if (!bool(a, "onlyCheck")) {
                if (phoneKey(c.profile.getPhoneNumber()) == null) {
                    throw new Refusal("The profile has no phone number");
                }
                s.sendCode(c.profile.getPhoneNumber());
                r.addProperty("activateCodeSent", true);
            }
            return r;
        });
        m.put("ActivateProfile", p -> {
            JsonObject a = obj(p);
            Customer c = s.customer(as(a.get("profile"), Ws_Profile.class).getCustId());
            if (!s.checkCode(c.profile.getPhoneNumber(), str(a, "activationCode"))) {
                throw new Refusal("Invalid activation code");
            }
            c.profile.setPhoneNumberActive(true);
            c.profile.setActive(true);
            return BookingState.result("active", true);
        });
        m.put("ResendActivationEmail", p -> {
            Customer c = s.customer(as(obj(p).get("profile"), Ws_Profile.class).getCustId());
            if (blank(c.profile.getEmail())) {
                throw new Refusal("The profile has no e-mail address");
            }
            s.send(c.profile.getEmail(), "Please confirm your e-mail address for "
                    + c.profile.getNameFirst() + " " + c.profile.getNameLast());
            return new JsonObject();
        });

        m.put("SaveUsernamePassword", p -> {
            JsonObject a = obj(p);
            Customer c = s.customer(as(a.get("profile"), Ws_Profile.class).getCustId());
            String username = str(a, "username"), password = str(a, "password");
            if (blank(username) && blank(c.profile.getUsername())) {
                // The app calls this for every new profile; one made without a username keeps none.
                return new JsonObject();
            }
            if (blank(username) || blank(password)) {
                throw new Refusal("Username and password are required");
            }
            Customer other = s.find(x -> username.trim().equalsIgnoreCase(x.profile.getUsername()));
            if (other != null && other != c) {
                throw new Refusal("Username " + username + " is already taken");
            }
            if (c.password != null && !c.password.equals(str(a, "prevPassword"))) {
                throw new Refusal("The current password is wrong");
            }
            c.profile.setUsername(username.trim());
            c.password = password;
            return BookingState.result("serverMessage", "Password changed");
        });
        m.put("ForgotPassword", p -> {
            JsonObject a = obj(p);
            String info = str(a, "restoreInfo"), type = String.valueOf(str(a, "restoreType"));
            Customer c = blank(info) ? null
                    : type.equals("BY_EMAIL") ? s.byEmail(info)
                    : type.equals("BY_PHONE_NUMBER") ? s.byPhone(info)
                    : s.find(x -> info.trim().equalsIgnoreCase(x.profile.getUsername()));
            if (c == null) {
                throw new Refusal("No profile was found for " + info);
            }
            if (blank(c.profile.getUsername())) {
                throw new Refusal("The profile has no username. Sign in with your phone number");
            }
            c.password = String.format("%06d", s.random.nextInt(1000000));
            String to = !blank(c.profile.getEmail()) ? c.profile.getEmail() : c.profile.getPhoneNumber();
            s.send(to, "Your username: " + c.profile.getUsername() + ". Your temporary password: " + c.password);
            return BookingState.result("serverMessage", "Your username and a temporary password were sent to " + to);
        });

        // Sign-in by phone number: a code goes by SMS; the first sign-in of a new number makes a profile.
        m.put("ReqProfileSignInByPhoneNum", p -> {
            String phone = str(obj(p), "phoneNum");
            if (phoneKey(phone) == null) {
                throw new Refusal("Phone number is required");
            }
            s.sendCode(phone);
            return new JsonObject();
        });
        m.put("ProfileSignInPhoneNumber", p -> {
            JsonObject a = obj(p);
            String phone = str(a, "phoneNum");
            if (!s.checkCode(phone, str(a, "activationCode"))) {
                throw new Refusal("Invalid activation code");
            }
            Customer c = s.byPhone(phone);
            if (c == null) {
                c = s.newCustomer(new Ws_Profile(0, null, null, phone, null, null));
            }
            c.profile.setPhoneNumberActive(true);
            c.profile.setActive(true);
            return tree(c.profile);
        });

        m.put("ProfileSignInFB", p -> socialSignIn(s, str(obj(p), "facebookUID"), true, "NO_PROFILE_CONNECTED_TO_THIS_FACEBOOK"));
        m.put("ProfileSignInGoogle", p -> socialSignIn(s, str(obj(p), "googleUID"), false, "NO_PROFILE_CONNECTED_TO_THIS_GOOGLE"));
        m.put("ConnectFB2Cust", p -> connect(s, obj(p), "facebookUID", true));
        m.put("ConnectGoogle2Cust", p -> connect(s, obj(p), "googleUID", false));
        m.put("DisconnectFBFromCust", p -> {
            s.customer(integer(obj(p), "custId")).profile.setFacebookUID("");
            return new JsonObject();
        });
        m.put("DisconnectGoogleFromCust", p -> {
            s.customer(integer(obj(p), "custId")).profile.setGoogleUID("");
            return new JsonObject();
        });

        // Aleph is the dispatch system's own login; a profile has it once saved with an Aleph password.
        m.put("CheckAlephLogin", p -> {
            if (!s.customer(integer(obj(p), "custId")).profile.isHasAlephProfile()) {
                throw new Refusal("You are not signed in. Please sign in again");
            }
            return new JsonObject();
        });

        m.put("GetCustAffPref", p -> {
            Customer c = s.customer(integer(obj(p), "custId"));
            JsonArray items = new JsonArray();
            for (JsonElement e : s.seedArray("affiliates")) {
                JsonObject item = new JsonObject();
                item.add("affiliate", e.deepCopy());
                item.addProperty("checked", c.affiliatePrefs.getOrDefault(affKey(e.getAsJsonObject()), true));
                items.add(item);
            }
            return BookingState.result("affiliateCustPrefItems", items);
        });
        m.put("SaveCustAffPref", p -> {
            JsonObject a = obj(p);
            Customer c = s.customer(integer(a, "custId"));
            if (a.has("affiliateCustPrefItems")) {
                for (JsonElement e : a.getAsJsonArray("affiliateCustPrefItems")) {
                    c.affiliatePrefs.put(affKey(e.getAsJsonObject().getAsJsonObject("affiliate")), bool(e.getAsJsonObject(), "checked"));
                }
            }
            return new JsonObject();
        });
    }

    private static String affKey(JsonObject affiliate) {
        return str(affiliate, "affCompId") + "_" + str(affiliate, "affSysComp");
    }

    private static JsonElement socialSignIn(BookingState s, String uid, boolean facebook, String noProfileCode) {
        JsonObject r = new JsonObject();
        if (blank(uid)) {
            r.addProperty("resultCode", "UNKNOWN");
            r.addProperty("error", "No account id was given");
            return r;
        }
        Customer c = s.find(x -> uid.equals(facebook ? x.profile.getFacebookUID() : x.profile.getGoogleUID()));
        r.addProperty("resultCode", c == null ? noProfileCode : "OK");
        if (c != null) {
            r.add("profile", tree(c.profile));
        }
        return r;
    }

    private static JsonElement connect(BookingState s, JsonObject a, String key, boolean facebook) {
        Customer c = s.customer(integer(a, "custId"));
        String uid = str(a, key);
        if (blank(uid)) {
            throw new Refusal("No account id was given");
        }
        Customer other = s.find(x -> uid.equals(facebook ? x.profile.getFacebookUID() : x.profile.getGoogleUID()));
        if (other != null && other != c) {
            throw new Refusal("This " + (facebook ? "Facebook" : "Google") + " account is connected to another profile");
        }
        if (facebook) {
            c.profile.setFacebookUID(uid);
        } else {
            c.profile.setGoogleUID(uid);
        }
        return tree(c.profile);
    }
}
