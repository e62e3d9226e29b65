package ru.xe.kon.core;

/** The type of KonFacadeImplFile's constructor argument; the MIDlet passes null. */
public interface FileFactory {
}
