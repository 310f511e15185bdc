package bratenia.ccma.images;

import bratenia.ccma.core.model.compound.keys.CompoundKey;
import bratenia.ccma.core.model.profile.MetaProfile;
import bratenia.ccma.core.model.settings.ProfileSettings;
import bratenia.ccma.core.filter.CompoundFilter;
import bratenia.ccma.app.dialog.batch.MergeOptions;
import bratenia.utils.logging.Log;

import java.util.Set;

/**
 * For merging metaProfiles. The merging of metaProfiles is more
 * complicated than merging profiles because metaProfiles
 * and interactionData don't just contain chemical profiles,
 * they also contain info like optimized shift, trans, etc
 */
public class MetaProfileMerger{

    /**
     * Merges the chosen compounds of addedMetaProfile into a copy of currentMp.
     *
     * @param currentMp the metaProfile currently associated with the entity,
     * currentMp will be unchanged when the merge is done
     * @param wipe : if true, zero out the current elements before merging
     * @param ignoreCompoundsAlreadyPresent : skip compounds and values in for which a key already exists
     * @param profileSettings : profile settings used for aligning the added metaProfile
     * @param addedMetaProfile : a metaProfile that has been loaded from some profiling suite
     * @param choosenCompounds : set of the compounds we want to merge into the currentPm
     * @param filterOptions : the compound filter applied to the copied profile settings
     * @return a metaProfile derived by merging addedMetaProfile into currentMp
     */
    public static MetaProfile mergeMetaProfiles
            (MetaProfile currentMp,
             boolean wipe,
             boolean ignoreCompoundsAlreadyPresent,
             ProfileSettings profileSettings,
             MetaProfile addedMetaProfile,
             Set choosenCompounds,
             CompoundFilter filterOptions)
    {
        MetaProfile replacementMp, toMergeMp;

        Log.log("-------------------------------------------------------------------------");
        Log.log("in mergeMetaProfiles");
        Log.log("wipe option ="+wipe);
        Log.log("ignoreCompoundsAlreadyPresent ="+ignoreCompoundsAlreadyPresent);
        // currentMp and addedMetaProfile are dereferenced here, so a null argument throws before
        // any work is done.
        Log.log("currentMp has "+currentMp.getElementCount()+" elements");
        Log.log("-------------------------------------------------------------------------");

        Log.log("addedMetaProfile in interface has "+addedMetaProfile.getElementCount()+" elements");
        Log.log("number of chosen compounds in interface has "+choosenCompounds.size()+" elements");

        // retainAll modifies the set returned by getCompoundKeys, keeping only keys that were also
        // chosen.
        Set<CompoundKey> keysToKeep = addedMetaProfile.getCompoundKeys();
        keysToKeep.retainAll(choosenCompounds);

        Log.log("keysToKeep has "+keysToKeep.size()+" elements");

        // addedMetaProfile is changed in place: unchosen compounds are removed from the caller's
        // object.
        for(CompoundKey key:addedMetaProfile.getCompoundKeys())
        {
            if(!keysToKeep.contains(key)) addedMetaProfile.removeCompound(key);
        }

        Log.log("addedMetaProfile after removing keys has "+addedMetaProfile.getElementCount()+" elements");

        // With wipe, the result starts empty, so no compound is already present.
        if (ignoreCompoundsAlreadyPresent && !wipe)
        {
            for (CompoundKey key : addedMetaProfile.getCompoundKeys())
            {
                if (currentMp.containsCompound(key)) addedMetaProfile.removeCompound(key);
            }
        }

        Log.log("addedMetaProfile after removing keys has "+addedMetaProfile.getElementCount()+" elements");

        // Copy the profile settings because they are changed below
        ProfileSettings profileSettingsCopy=new ProfileSettings(profileSettings);

        // The reference frequency is read before the compound filter is applied to the copy.
        double curationDerivedRefFreq = profileSettingsCopy.getReferenceSettings().getDerivedReferenceFrequency();

        // Only the copy gets the filter, so the caller's ProfileSettings stay unchanged.
        profileSettingsCopy.setCompoundFilter(filterOptions);

        double localReferenceConc = MergeUtils.computeReferenceConcentration(profileSettingsCopy, curationDerivedRefFreq);

        // Align the user requested addedMetaProfile to a reference frequency and refConc so that new merged
        // addedMetaProfile is consistent with the current addedMetaProfile

        toMergeMp = MergeUtils.alignMetaProfile(profileSettingsCopy, addedMetaProfile, curationDerivedRefFreq, localReferenceConc);

        Log.log("toMergeMp has "+toMergeMp.getElementCount()+" elements");

        // Merge the aligned compounds into a copy of the current metaProfile
        replacementMp=new MetaProfile(currentMp);    // merge into the m.p. associated with the entity

        if (wipe)                                       // wipe the data from that m.p.
        {
            // Wipe affects only the new copy, not currentMp.
            replacementMp.clear();
        }

        Log.log("replacementMp before loop has "+replacementMp.getElementCount()+" elements");

        Log.log("toMergeMp before loop has "+toMergeMp.getCompoundKeys().size()+" elements");

        for (CompoundKey key:toMergeMp.getCompoundKeys())
        {
            // Each key is removed first, so its entry is rebuilt entirely from toMergeMp rather
            // than combined with what the copy already held.
            replacementMp.removeCompound(key);
            replacementMp.setProfile(key,toMergeMp.getProfile(key));
            // Optimized values are copied by their own value keys, not by compound key.
            toMergeMp.getOptimizedValues(key).forEach((valueKey, value) -> replacementMp.setOptimizedValue(valueKey, value));
            replacementMp.setInteractionData(key, toMergeMp.getInteractionData(key));
        }

        Log.log("after loop replacementMp has "+replacementMp.getElementCount()+" elements");

        return(replacementMp);
    }

    /**
     * Unpacks MergeOptions into the full overload. The filter comes from the options' filter
     * settings.
     */
    public static MetaProfile mergeMetaProfiles(MergeOptions options, MetaProfile targetProfile, ProfileSettings profileSettings)
    {
        return mergeMetaProfiles(
                targetProfile,
                options.isWipe(),
                options.isIgnoreCompoundsAlreadyPresent(),
                profileSettings,
                options.getAddedMetaProfile(),
                options.getChosenCompounds(),
                options.getFilterOptions().getCompoundFilter()
        );
    }
}
