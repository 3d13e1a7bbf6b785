package com.cisco.uc;

// A chat contact of the engine; mentions look it up by id.
public interface Contact {
}
