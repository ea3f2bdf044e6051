package com.sydebex;

import static org.robolectric.util.reflector.Reflector.reflector;

import com.stripe.android.Stripe;
import com.stripe.android.TokenCallback;
import com.stripe.android.model.Card;
import com.stripe.android.model.Token;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/** Stripe's server can't be had here: the real SDK runs unless a test sets the token it is to hand back. */
@Implements(Stripe.class)
public class ShadowStripe {
    static Token token;
    @RealObject Stripe realStripe;

    @Implementation
    protected void createToken(Card card, TokenCallback callback) {
        if (token != null) {
            callback.onSuccess(token);
        } else {
            reflector(StripeReflector.class, realStripe).createToken(card, callback);
        }
    }

    @ForType(Stripe.class)
    interface StripeReflector {
        @Direct
        void createToken(Card card, TokenCallback callback);
    }
}
