package app.transport;

import core.ConnectionHandle;
import core.DepositTime;
import core.FrameType;

import settings.ConnectionSettings;

import source.FrameSource;

import source.FrameListener;

import reader.AbstractFrameReader;

import handler.FrameHandler;

import result.ReadResult;

import util.Closeables;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public final class SettingsReader extends AbstractFrameReader implements FrameListener {

    private FrameHandler source;
    private int limit;

    /**
     * Constructs a SettingsReader for the specified FrameSource.
     * 
     * @param c
     *            the {@link FrameSource}.
     * @param p
     *            the {@link ConnectionSettings}.
     * @throws IOException
     *             when an I/O error occurs.
     */
    public SettingsReader(final FrameSource c, final ConnectionSettings p) throws IOException {
        super(c, FrameType.SETTINGS);
        this.limit = Integer.MAX_VALUE;

        final List<FrameType> atp = c.getFrameTypes();
        // Only a frame type list that ends in TERMINAL goes further; otherwise source stays null.
        if ((atp == null) || (atp.isEmpty()) || !FrameType.TERMINAL.equals(atp.get(atp.size() - 1))) {
            return;
        }

        // Nothing more is read when all of these types are already present
        final List<FrameType> unused = Arrays.asList(FrameType.PRIMARY, FrameType.SECONDARY, FrameType.TERTIARY);
        final DepositTime ts = c.getDepositTime();
        // Becomes true as soon as one listed type is missing from the deposit time.
        boolean use = false;
        for (final FrameType o : unused) {
            if (!ts.contains(o)) {
                use = true;
                break;
            }
        }
        if (!use) {
            return;
        }

        ConnectionHandle t = null;
        try {
            // If openHandle throws, t stays null and the exception leaves the constructor after
            // the finally block.
            t = c.openHandle();
            final ReadResult r = t.getReadResult();
            // Entries are stored before the handler is read, so a failure in getHandler leaves
            // them added.
            c.getDepositTime().addAll(r.getEntries());
            this.source = r.getHandler();
        } finally {
            Closeables.closeQuietly(t);
        }
    }
}
