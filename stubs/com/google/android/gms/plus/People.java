/*
 * Stand-in for Google+ people: the local player's friends in LocalPlayServices.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.LocalPlayServices;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;

import java.util.ArrayList;

public class People {

    public interface LoadPeopleResult extends Result {
        PersonBuffer getPersonBuffer();

        String getNextPageToken();
    }

    public PendingResult<LoadPeopleResult> loadConnected(GoogleApiClient client) {
        LocalPlayServices.checkConnected(client);
        final PersonBuffer buffer;
        synchronized (LocalPlayServices.class) {
            buffer = new PersonBuffer(new ArrayList<Person>(LocalPlayServices.friends));
        }
        // All friends come in one page, so the next-page token is always null.
        return new PendingResult<LoadPeopleResult>(new LoadPeopleResult() {
            public Status getStatus() {
                return new Status(0);
            }

            public PersonBuffer getPersonBuffer() {
                return buffer;
            }

            public String getNextPageToken() {
                return null;
            }
        });
    }
}
