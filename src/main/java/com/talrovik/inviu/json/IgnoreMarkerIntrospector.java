package com.talrovik.inviu.json;

import com.talrovik.inviu.ag.extras.stub.EmptyStub;
import com.fasterxml.jackson.databind.introspect.AnnotatedMember;
import com.fasterxml.jackson.databind.introspect.JacksonAnnotationIntrospector;

/**
 * Introspector used by JSON object mapper used to serialize and deserialize
 * columns. Members declared by {@link com.talrovik.inviu.ag.extras.stub.EmptyStub}
 * are ignored.<br>
 * 
 */
public class IgnoreMarkerIntrospector extends JacksonAnnotationIntrospector {

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean hasIgnoreMarker(final AnnotatedMember m) {
        // Compared by exact class identity, so members redeclared in a subclass of EmptyStub are
        // still serialized; everything else falls back to the normal annotation checks.
        return (m.getDeclaringClass() == EmptyStub.class) || super.hasIgnoreMarker(m);
    }
}
