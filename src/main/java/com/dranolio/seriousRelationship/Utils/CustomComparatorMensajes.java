package com.dranolio.seriousRelationship.Utils;

import java.util.Comparator;

/**
 * Orders messages by their time in millis, oldest first.
 */
public class CustomComparatorMensajes implements Comparator<Mensajes> {
    @Override
    public int compare(Mensajes m1, Mensajes m2) {
        return Long.compare(Long.parseLong(m1.getTm()), Long.parseLong(m2.getTm()));
    }
}
