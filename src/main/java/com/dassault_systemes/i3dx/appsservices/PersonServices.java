/*
 * Looks up a platform user by login, keyed by the login and the platform's name.
 */
package com.dassault_systemes.i3dx.appsservices;

import com.dassault_systemes.i3dx.appsmodel.matrix.MQLException;
import com.dassault_systemes.i3dx.appsmodel.matrix.Matrix;
import com.dassault_systemes.i3dx.appsmodel.model.ComputingEnvironment;
import com.dassault_systemes.i3dx.appsmodel.model.Person;

/**
 * The users of the platforms.
 */
public class PersonServices {

    public static Person fetchByLoginAndByPlatform(Matrix matrix, String login, ComputingEnvironment platform) throws MQLException {
        Person person = new Person(login, platform.getName());
        // Answers null rather than a Person when existsAndFetch reports no match.
        return matrix.existsAndFetch(person) ? person : null;
    }
}
