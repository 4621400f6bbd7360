/*
 * Stand-in for the booking server: its payment and company-account methods. A customer's credit
 * cards, payment types, coupons, and company (charge) accounts: checking an account's password and
 * employee ids, adding it to a profile, signing in with it by a code sent to an employee's e-mail or
 * phone, adding it after an e-mail verification link, editing and removing it.
 */
package stubs.booking;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sellarel.ws.obj.payment.Ws_CreditCardInfo;
import com.sellarel.ws.obj.payment.Ws_Payment;
import com.sellarel.ws.obj.payment.account.Ws_AcctReq;
import com.sellarel.ws.obj.payment.account.Ws_MobileAccount;
import com.sellarel.ws.obj.profile.Ws_Profile;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubs.booking.BookingState.Customer;
import static stubs.booking.BookingState.Refusal;
import static stubs.booking.BookingState.array;
import static stubs.booking.BookingState.as;
import static stubs.booking.BookingState.blank;
import static stubs.booking.BookingState.bool;
import static stubs.booking.BookingState.integer;
import static stubs.booking.BookingState.obj;
import static stubs.booking.BookingState.phoneKey;
import static stubs.booking.BookingState.result;
import static stubs.booking.BookingState.round2;
import static stubs.booking.BookingState.str;
import static stubs.booking.BookingState.tree;
import static stubs.booking.BookingState.trim;

final class PaymentMethods {

    private PaymentMethods() {
    }

    static void register(Map<String, BookingServerStandIn.Method> m, BookingState s) {
        m.put("PaymentTypes", p -> result("paymentTypeList", s.seedArray("paymentTypes")));
        m.put("GetPayments", p -> {
            Customer c = s.customer(integer(obj(p), "custId"));
            JsonObject r = new JsonObject();
            r.add("creditCards", array(c.cards));
            r.add("accounts", array(c.accounts));
            r.addProperty("cashEnabled", bool(s.initParams, "enableCashFOP"));
            r.addProperty("ccInCar", bool(s.seed, "ccInCar"));
            return r;
        });
        m.put("SavePayment", p -> {
            JsonObject a = obj(p);
            Customer c = s.customer(integer(a, "custId"));
            Ws_Payment in = as(a.get("payment"), Ws_Payment.class);
            Ws_Payment card = null;
            for (Ws_Payment x : c.cards) {
                if (x.getSeqInt() == in.getSeqInt()) {
                    card = x;
                }
            }
            if (card == null) {
                card = newCard(s, c, in);
            }
            if (in.getIsDefault()) {
                for (Ws_Payment x : c.cards) {
                    x.setIsDefault(x == card);
                }
            } else {
                card.setIsDefault(false);
            }
            return new JsonObject();
        });
        m.put("RemovePayment", p -> {
            JsonObject a = obj(p);
            Customer c = s.customer(integer(a, "custId"));
            if (!c.cards.removeIf(x -> x.getSeqInt() == integer(a, "seq"))) {
                throw new Refusal("Payment " + integer(a, "seq") + " not found");
            }
            return new JsonObject();
        });
        m.put("VerifyCoupon", p -> {
            JsonObject a = obj(p);
            JsonObject coupon = s.seedItem("coupons", "couponCd", str(a, "couponCode"));
            if (coupon == null) {
                throw new Refusal("Coupon " + str(a, "couponCode") + " is not valid");
            }
            // The app puts the fare of the chosen car class in the job's carPrice.
            JsonObject job = obj(a.get("ws_JobObj"));
            double fare = BookingState.num(job, "carPrice");
            double amount = coupon.has("amount") ? BookingState.num(coupon, "amount") : round2(fare * BookingState.num(coupon, "percent") / 100);
            JsonObject r = new JsonObject();
            r.addProperty("couponCd", str(coupon, "couponCd"));
            r.addProperty("couponAmt", Math.min(amount, fare));
            r.addProperty("couponVerification", str(coupon, "couponCd") + "-" + integer(job, "custId") + "-" + (s.random.nextInt(90000) + 10000));
            return r;
        });

        // Company accounts.
        m.put("CheckCompanyAccount", p -> {
            JsonObject a = obj(p);
            checkPassword(s.companyAccount(str(a, "accountId")), str(a, "password"));
            return new JsonObject();
        });
        m.put("CheckAccountForLogin", p -> {
            JsonObject a = obj(p);
            JsonObject acct = s.companyAccount(str(a, "accountId"));
            checkPassword(acct, str(a, "password"));
            JsonArray ids = acct.getAsJsonArray("employeeIds");
            JsonObject r = new JsonObject();
            r.addProperty("desc", "Employee ID");
            r.addProperty("validate", ids.size() > 0);
            r.addProperty("must", ids.size() > 0);
            r.addProperty("ask", ids.size() > 0);
            r.add("options", ids.deepCopy());
            return r;
        });
        m.put("AccountSignIn", p -> {
            JsonObject a = obj(p);
            JsonObject acct = s.companyAccount(str(a, "accountId"));
            checkPassword(acct, str(a, "password"));
            String employeeId = trim(str(a, "employeeId"));
            if (acct.getAsJsonArray("employeeIds").size() > 0 && !contains(acct.getAsJsonArray("employeeIds"), employeeId)) {
                throw new Refusal("Employee ID " + employeeId + " is not valid for account " + str(a, "accountId"));
            }
            String compId = str(acct.getAsJsonObject("account"), "compId");
            String dispId = str(acct.getAsJsonObject("account"), "accountDispId");
            // One profile per employee of the account.
            Customer c = s.customers.get(s.employeeProfiles.get(dispId + "/" + employeeId.toUpperCase()));
            if (c == null) {
                // The account knows its employees' names.
                c = s.newCustomer(as(obj(acct.get("employees")).get(employeeId.toUpperCase()), Ws_Profile.class));
                c.profile.setAcctEmployee(true);
                c.profile.setCompId(compId);
                s.employeeProfiles.put(dispId + "/" + employeeId.toUpperCase(), c.profile.getCustId());
            }
            addAccount(c, acct, true);
            return tree(c.profile);
        });
        m.put("VerifyAccountByEmail", p -> {
            JsonObject a = obj(p);
            JsonObject acct = s.companyAccount(str(a, "accountId"));
            String to = employeeAddress(acct, str(a, "email"), str(a, "phoneNumber"));
            s.sendCode(to);
            Customer c = to.contains("@") ? s.byEmail(to) : s.byPhone(to);
            JsonObject r = new JsonObject();
            r.addProperty("verificationCodeSent", true);
            r.addProperty("custId", c == null ? 0 : c.profile.getCustId());
            r.addProperty("serverMessage", "A verification code was sent to " + to);
            return r;
        });
        m.put("AccountSignInVerification", p -> {
            JsonObject a = obj(p);
            JsonObject acct = s.companyAccount(str(a, "accountId"));
            String to = employeeAddress(acct, str(a, "email"), str(a, "phoneNumber"));
            if (!s.checkCode(to, str(a, "verificationCode"))) {
                throw new Refusal("Invalid verification code");
            }
            boolean byEmail = to.contains("@");
            Customer c = s.customers.get(integer(a, "custId"));
            if (c == null) {
                c = byEmail ? s.byEmail(to) : s.byPhone(to);
            }
            if (c == null) {
                c = s.newCustomer(new Ws_Profile(0, null, byEmail ? to : null, byEmail ? null : to, null, null));
            }
            if (!byEmail) {
                c.profile.setPhoneNumberActive(true);
                c.profile.setActive(true);
            }
            addAccount(c, acct, c.accounts.isEmpty());
            return tree(c.profile);
        });
        m.put("AddCompanyAccount", p -> {
            JsonObject a = obj(p);
            Customer c = s.customer(integer(a, "custId"));
            JsonObject acct = s.companyAccount(str(a, "accountId"));
            checkPassword(acct, str(a, "password"));
            addAccount(c, acct, bool(a, "isDefault"));
            return new JsonObject();
        });
        m.put("AddAccountWithEmailVerification", p -> {
            JsonObject a = obj(p);
            Customer c = s.customer(integer(a, "custId"));
            JsonObject acct = s.companyAccount(str(a, "accountId"));
            JsonObject r = new JsonObject();
            if (account(c, str(acct.getAsJsonObject("account"), "accountDispId")) != null) {
                r.addProperty("accountAlreadyAdded", true);
                return r;
            }
            if (!onDomain(acct, c.profile.getEmail())) {
                throw new Refusal("Your e-mail address is not registered with account " + str(a, "accountId"));
            }
            sendVerificationLink(s, c, acct);
            r.addProperty("verificationEmailSent", true);
            return r;
        });
        m.put("AddAccountsByEmail", p -> {
            Customer c = s.customer(integer(obj(p), "custId"));
            List<String> sent = new ArrayList<>();
            for (JsonElement e : s.seedArray("companyAccounts")) {
                String dispId = str(e.getAsJsonObject().getAsJsonObject("account"), "accountDispId");
                if (onDomain(e.getAsJsonObject(), c.profile.getEmail()) && account(c, dispId) == null) {
                    sendVerificationLink(s, c, e.getAsJsonObject());
                    sent.add(dispId);
                }
            }
            return result("serverMessage", sent.isEmpty() ? "" : "To add account " + String.join(", ", sent)
                    + " follow the link in the e-mail sent to " + c.profile.getEmail());
        });
        m.put("GetAccountInfo", p -> {
            JsonObject a = obj(p);
            Ws_MobileAccount acct = account(s.customer(integer(a, "custId")), str(a, "accountDispId"));
            if (acct == null) {
                throw new Refusal("Account " + str(a, "accountDispId") + " not found");
            }
            return tree(acct);
        });
        m.put("EditCompanyAccount", p -> {
            JsonObject a = obj(p);
            Customer c = s.customer(integer(a, "custId"));
            Ws_MobileAccount in = as(a.get("account"), Ws_MobileAccount.class);
            Ws_MobileAccount acct = account(c, in.getAccountDispId());
            if (acct == null) {
                throw new Refusal("Account " + in.getAccountDispId() + " not found");
            }
            if (in.getReqs() != null && acct.getReqs() != null) {
                for (Ws_AcctReq req : in.getReqs()) {
                    for (Ws_AcctReq mine : acct.getReqs()) {
                        if (req.getSeq() != null && req.getSeq().equals(mine.getSeq()) && mine.isEditable()) {
                            if (mine.isMust() && blank(req.getValue())) {
                                throw new Refusal(mine.getDesc() + " is required");
                            }
                            mine.setValue(req.getValue());
                        }
                    }
                }
            }
            if (in.isDefault()) {
                for (Ws_MobileAccount x : c.accounts) {
                    x.setDefault(x == acct);
                }
            }
            return new JsonObject();
        });
        m.put("RemoveCompanyAccount", p -> {
            JsonObject a = obj(p);
            Customer c = s.customer(integer(a, "custId"));
            if (!c.accounts.removeIf(x -> x.getAccountDispId().equalsIgnoreCase(trim(str(a, "accountDispId"))))) {
                throw new Refusal("Account " + str(a, "accountDispId") + " not found");
            }
            return new JsonObject();
        });
    }

    /** Follows the link of a verification e-mail; answers the text of the page shown. */
    static String confirmAccountEmail(BookingState s, String token) {
        String[] pending = s.accountTokens.remove(token);
        if (pending == null || !s.customers.containsKey(Integer.valueOf(pending[0]))) {
            return "This link is not valid any more.";
        }
        Customer c = s.customers.get(Integer.valueOf(pending[0]));
        addAccount(c, s.companyAccount(pending[1]), c.accounts.isEmpty());
        return "Account " + pending[1] + " was added to your profile.";
    }

    private static Ws_Payment newCard(BookingState s, Customer c, Ws_Payment in) {
        Ws_CreditCardInfo info = in.getCreditCardInfo();
        String number = info == null || info.getNumber() == null ? "" : info.getNumber().replaceAll("[^0-9]", "");
        if (!luhn(number)) {
            throw new Refusal("Invalid credit card number");
        }
        JsonObject type = s.seedItem("paymentTypes", "fopCd", in.getType());
        if (type == null || !"CC".equals(str(type, "fopTypeCd"))) {
            throw new Refusal("Card type " + in.getType() + " is not accepted");
        }
        Ws_CreditCardInfo kept = new Ws_CreditCardInfo();
        kept.setName(info.getName());
        kept.setExpire(info.getExpire());
        kept.setType(in.getType());
        // Added by the customer (web or app), so the app lists it.
        kept.setSourceCd("W");
        kept.setDisplayNumber("***" + number.substring(number.length() - 4));
        Ws_Payment card = new Ws_Payment();
        card.setSeq(c.nextCardSeq++);
        card.setType(in.getType());
        card.setName(str(type, "fopDesc"));
        card.setDetails(kept.getDisplayNumber());
        card.setIsDefault(false);
        card.setCreditCardInfo(kept);
        card.setAddress(in.getAddress());
        c.cards.add(card);
        return card;
    }

    private static boolean luhn(String number) {
        if (number.length() < 12) {
            return false;
        }
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int d = number.charAt(number.length() - 1 - i) - '0';
            sum += i % 2 == 1 ? (d * 2 > 9 ? d * 2 - 9 : d * 2) : d;
        }
        return sum % 10 == 0;
    }

    private static void checkPassword(JsonObject acct, String password) {
        if (!str(acct, "password").equals(password)) {
            throw new Refusal("Invalid account number or password");
        }
    }

    private static boolean contains(JsonArray a, String value) {
        for (JsonElement e : a) {
            if (e.getAsString().equalsIgnoreCase(value)) {
                return true;
            }
        }
        return false;
    }

    private static boolean onDomain(JsonObject acct, String email) {
        return !blank(email) && email.trim().toLowerCase().endsWith("@" + str(acct, "emailDomain"));
    }

    /** The employee's e-mail (on the account's domain) or phone number (listed for the account). */
    private static String employeeAddress(JsonObject acct, String email, String phone) {
        if (!blank(email)) {
            if (!onDomain(acct, email)) {
                throw new Refusal("E-mail " + email + " is not registered with this account");
            }
            return email.trim();
        }
        for (JsonElement e : acct.getAsJsonArray("employeePhones")) {
            if (phoneKey(phone) != null && phoneKey(phone).equals(phoneKey(e.getAsString()))) {
                return phone.trim();
            }
        }
        throw new Refusal("Phone number " + trim(phone) + " is not registered with this account");
    }

    private static Ws_MobileAccount account(Customer c, String accountDispId) {
        for (Ws_MobileAccount x : c.accounts) {
            if (x.getAccountDispId().equalsIgnoreCase(trim(accountDispId))) {
                return x;
            }
        }
        return null;
    }

    private static void addAccount(Customer c, JsonObject acct, boolean isDefault) {
        Ws_MobileAccount mine = account(c, str(acct.getAsJsonObject("account"), "accountDispId"));
        if (mine == null) {
            mine = as(acct.getAsJsonObject("account").deepCopy(), Ws_MobileAccount.class);
            c.accounts.add(mine);
        }
        if (isDefault) {
            for (Ws_MobileAccount x : c.accounts) {
                x.setDefault(x == mine);
            }
        }
    }

    private static void sendVerificationLink(BookingState s, Customer c, JsonObject acct) {
        String token = Long.toHexString(s.random.nextLong() & Long.MAX_VALUE);
        String dispId = str(acct.getAsJsonObject("account"), "accountDispId");
        s.accountTokens.put(token, new String[]{String.valueOf(c.profile.getCustId()), dispId});
        s.send(c.profile.getEmail(), "To add account " + dispId
                + " to your profile open " + s.baseUrl + "/verifyAccount?token=" + token);
    }
}
