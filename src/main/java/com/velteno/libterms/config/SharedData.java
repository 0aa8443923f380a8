package com.velteno.libterms.config;

import android.content.Context;
import android.util.Log;

import com.velteno.libterms.Terms;
import com.velteno.libterms.model.TermsConfig;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Date;
import java.util.Random;

/**
 * This class holds the shared data that could be used to restore the state of the library
 * if it is restarted.
 */
public class SharedData {
    private static final String logTag = SharedData.class.getSimpleName();
    private final Context context;
    private final boolean useTestFile;
    private String testFileName;
    /**
     * This is null until loadStoredConfig or setToDefaults runs. Every getter and setter
     * dereferences it, so calling one earlier throws NullPointerException.
     */
    private StoredConfig storedConfig;

    public SharedData(Context context) {
        this(context, false);
    }

    /**
     * A null context is rejected up front because file access and the package-name fallback both
     * depend on it. With useTestFile, each instance gets its own randomly named file.
     */
    public SharedData(Context context, boolean useTestFile) {
        if (context == null) {
            throw new IllegalArgumentException("No context supplied");
        }
        this.context = context;
        this.useTestFile = useTestFile;
    }

    /**
     * Called on initialization to load data stored previously
     */
    public void loadStoredConfig() {
        // Any read failure returns null and resets the stored values to defaults. That includes a
        // missing file, corrupt data or an incompatible class.
        storedConfig = readStoredConfig(context, resolveFileName());
        if (storedConfig == null) {
            // If we can't load it from storage, set it to default values
            storedConfig = new StoredConfig();
            setToDefaults();
        }
    }

    /**
     * Called to save the stored data
     */
    public void saveStoredConfig() {
        // Saving before anything was loaded or reset writes nothing, so an existing file is left
        // as it is.
        if (storedConfig != null) {
            writeStoredConfig(context, resolveFileName(), storedConfig);
        }
    }

    /**
     * Sets the values in the stored data to their defaults
     */
    public void setToDefaults() {
        // The fresh object must be in place before the setters below, which write into it. Only
        // these six values are reset. The last-checked date, the gate, acceptance, under-age and
        // GAPP flags, the compliance level and the resource package name stay null.
        storedConfig = new StoredConfig();
        setCountryCode(null);
        setVersionUserAccepted(0);
        setHasAcceptedOnFirstRun(false);
        setReacceptIsPending(false);
        setAgeOfUserOnAccept(0);
        setLastTermsConfig(null);
    }

    /**
     * Gets the country code from storage
     *
     * @return
     */
    public String getCountryCode() {
        return storedConfig.getCountryCode();
    }

    /**
     * Sets the country code in storage
     *
     * @param countryCode
     */
    public void setCountryCode(String countryCode) {
        storedConfig.setCountryCode(countryCode);
    }

    /**
     * Get the terms version the user accepted from storage
     *
     * @return
     */
    public Integer getVersionUserAccepted() {
        return storedConfig.getVersionUserAccepted();
    }

    /**
     * Set the terms version the user accepted in storage
     *
     * @param currentVersion
     */
    public void setVersionUserAccepted(Integer currentVersion) {
        storedConfig.setVersionUserAccepted(currentVersion);
    }

    /**
     * Get whether the user accepted on first run from storage
     *
     * @return
     */
    public Boolean getHasAcceptedOnFirstRun() {
        return storedConfig.getHasAcceptedOnFirstRun();
    }

    /**
     * Set whether the user accepted on first run in storage
     *
     * @param hasAcceptedOnFirstRun
     */
    public void setHasAcceptedOnFirstRun(Boolean hasAcceptedOnFirstRun) {
        storedConfig.setHasAcceptedOnFirstRun(hasAcceptedOnFirstRun);
    }

    /**
     * Get whether a re-accept is pending from storage
     *
     * @return
     */
    public Boolean getReacceptIsPending() {
        return storedConfig.getReacceptIsPending();
    }

    /**
     * Set whether a re-accept is pending in storage
     *
     * @param reacceptIsPending
     */
    public void setReacceptIsPending(Boolean reacceptIsPending) {
        storedConfig.setReacceptIsPending(reacceptIsPending);
    }

    /**
     * Get the age of the user on accept from storage
     *
     * @return
     */
    public Integer getAgeOfUserOnAccept() {
        return storedConfig.getAgeOfUserOnAccept();
    }

    /**
     * Set the age of the user on accept in storage
     *
     * @param ageOfUserOnAccept
     */
    public void setAgeOfUserOnAccept(Integer ageOfUserOnAccept) {
        storedConfig.setAgeOfUserOnAccept(ageOfUserOnAccept);
    }

    /**
     * Get the last TermsConfig from storage
     *
     * @return
     */
    public TermsConfig getLastTermsConfig() {
        return storedConfig.getLastTermsConfig();
    }

    /**
     * Set the last TermsConfig in storage
     *
     * @param lastTermsConfig
     */
    public void setLastTermsConfig(TermsConfig lastTermsConfig) {
        storedConfig.setLastTermsConfig(lastTermsConfig);
    }

    /**
     * Get the number of milliseconds since lastCheckedDate
     */
    public long getMillisSinceLastCheckedDate() {
        Date date = storedConfig.getDateLastCheckedDate();
        // Returns -1 when no check was ever recorded, otherwise the elapsed milliseconds; a check
        // made 90 seconds ago gives 90000. The result can be negative if the device clock was set
        // back.
        return (date == null) ? -1 : (new Date()).getTime() - date.getTime();
    }

    /**
     * Get lastCheckedDate from storage
     */
    public Date getDateLastCheckedDate() {
        return storedConfig.getDateLastCheckedDate();
    }

    /**
     * Set lastCheckedDate in storage
     */
    public void setDateLastCheckedDate(Date dateLastCheckedDate) {
        storedConfig.setDateLastCheckedDate(dateLastCheckedDate);
    }

    /**
     * Determines whether term acceptance is necessary
     *
     * @return
     */
    public Boolean getTermAcceptanceRequired() {
        return storedConfig.getTermAcceptanceRequired();
    }

    /**
     * Sets whether term acceptance is necessary
     *
     * @param termAcceptanceRequired
     */
    public void setTermAcceptanceRequired(Boolean termAcceptanceRequired) {
        storedConfig.setTermAcceptanceRequired(termAcceptanceRequired);
    }

    /**
     * Determines whether the user should give their age before accepting the terms
     *
     * @return
     */
    public Boolean getAgeGateRequired() {
        return storedConfig.getAgeGateRequired();
    }

    /**
     * Sets whether the user should give their age before accepting the terms
     *
     * @param ageGateRequired
     */
    public void setAgeGateRequired(Boolean ageGateRequired) {
        storedConfig.setAgeGateRequired(ageGateRequired);
    }

    /**
     * Get if an under age user can pass
     *
     * @return
     */
    public Boolean getCanPassUnderAge() {
        return storedConfig.getCanPassUnderAge();
    }

    /**
     * Set if an under age user can pass
     *
     * @param canPassUnderAge
     */
    public void setCanPassUnderAge(Boolean canPassUnderAge) {
        storedConfig.setCanPassUnderAge(canPassUnderAge);
    }

    /**
     * Get the last target terms compliance
     *
     * @return
     */
    public Terms.TermsComplianceLevel getPreviousTermsComplianceLevel() {
        return storedConfig.getPreviousTermsComplianceLevel();
    }

    /**
     * Set the last target terms compliance
     *
     * @param previousTermsComplianceLevel
     */
    public void setPreviousTermsComplianceLevel(Terms.TermsComplianceLevel previousTermsComplianceLevel) {
        storedConfig.setPreviousTermsComplianceLevel(previousTermsComplianceLevel);
    }

    /**
     * Get the last recorded resource package name for this app
     *
     * @return
     */
    public String getResourcePackageName() {
        return storedConfig.getResourcePackageName();
    }

    /**
     * Set the recorded resource package name for this app
     *
     * @param resourcePackageName
     */
    public void setResourcePackageName(String resourcePackageName) {
        storedConfig.setResourcePackageName(resourcePackageName);
    }

    /**
     * Return whether GAPP advisory is required
     *
     * @return 
     */
    public Boolean getGappAdvisoryRequired() {
        return storedConfig.getGappAdvisoryRequired();
    }

    /**
     * Set whether GAPP advisory is required
     *
     * @param gappAdvisoryRequired
     */
    public void setGappAdvisoryRequired(Boolean gappAdvisoryRequired) {
        storedConfig.setGappAdvisoryRequired(gappAdvisoryRequired);
    }

    /**
     * Fetch the last recorded resource package name for this app.
     * If we haven't recorded one yet then use the package name of the context.
     *
     * @return
     */
    public String getResourcePackageNameOrDefault() {
        String resourcePackageName = storedConfig.getResourcePackageName();
        // The context's package name is only a fallback and is not stored, so it keeps being
        // returned until a value is set.
        if (resourcePackageName == null) {
            resourcePackageName = context.getPackageName();
        }
        return resourcePackageName;
    }

    private String resolveFileName() {
        String fileName;
        if (useTestFile) {
            // The random name is chosen once per instance so that load and save use the same file.
            // nextInt may be negative, giving a name such as Velteno-SharedData--42.
            if (testFileName == null) {
                Random r = new Random();
                testFileName = "Velteno-" + "SharedData" + "-" + r.nextInt();
            }
            fileName = testFileName;
        } else {
            // Changing this fixed name would leave previously saved data unread, and the library
            // would start from defaults.
            fileName = "Velteno-" + "SharedData";
        }
        return fileName;
    }

    /**
     * Static synchronized, so reads and writes lock on the class and never overlap, even across
     * SharedData instances.
     */
    private static synchronized StoredConfig readStoredConfig(Context context, String fileName) {
        // Use the Application context
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {

            // Read incoming config
            fis = context.getApplicationContext().openFileInput(fileName);
            ois = new ObjectInputStream(fis);
            // A file holding some other type fails this cast. The ClassCastException is caught
            // below like any other error and yields null.
            return (StoredConfig) ois.readObject();
        } catch (FileNotFoundException e) {
            Log.d(logTag, "Shared data file not found");
        } catch (Throwable e) {
            Log.w(logTag, e);
        } finally {
            try {
                if (ois != null) {
                    // Closing the object stream also closes the file stream beneath it.
                    ois.close();
                } else if (fis != null) {
                    fis.close();
                }
            } catch (Throwable e) {
                Log.w(logTag, e);
            }
        }
        return null;
    }

    private static synchronized void writeStoredConfig(Context context, String fileName, StoredConfig config) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // Save results
            fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            // The file was truncated when it was opened, so a failure from here on leaves it
            // partial, and the next load falls back to defaults.
            oos = new ObjectOutputStream(fos);
            oos.writeObject(config);
            fos.getFD().sync();

        } catch (IOException e) {
            // Only IOException is caught here. A runtime exception from writeObject reaches the
            // caller after the stream is closed.
            Log.w(logTag, e);
        } finally {
            try {
                if (oos != null) {
                    oos.close();
                } else if (fos != null) {
                    fos.close();
                }
            } catch (Throwable e) {
                Log.w(logTag, e);
            }
        }
    }
}
