/*
 * Holds a promotion record, decides whether it is enabled at a given moment, picks a localized
 * description, and checks audience eligibility. isCheckedAt combines the Gson-filled is_checked
 * override with default_enabled and the schedule check in isActiveAt. writeToParcel and
 * Creator.createFromParcel must handle the fields in exactly the same order. Each nullable value
 * is preceded by an int flag: 0 for null, 1 for present. A new field must therefore be added to
 * both methods at the same position, or every later read shifts.
 */
package com.lorrerio.restlibrary.model

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import com.lorrerio.restlibrary.utils.LocaleHelper
import java.util.Date
import kotlinx.parcelize.parcelableCreator

data class Booster(
    private val description: String?,
    var multiplier: Double?,
    var addition: Int?,
    val start_date: Date?,
    val end_date: Date?,
    val timetable: Map<String, List<ShopTimeTablesDay>>?,
    val default_enabled: Boolean?,
    val timetable_enabled: Boolean?,
    val _id: String,
    val de: Translation?,
    val en: Translation?,
    val es: Translation?,
    /** Audience-list ids the promotion is scoped to. */
    val audience_list_ids: List<String>? = null,
) : Parcelable {

  /**
   * Gson fills this from the JSON key is_checked; null means no explicit choice, so the schedule
   * decides.
   */
  @SerializedName("is_checked")
  private var checkedChoice: Boolean? = null

  /**
   * The getter re-evaluates against the current clock on every read, so two reads can differ when
   * there is no override; assigning null clears the override.
   */
  var is_checked: Boolean?
    get() = isCheckedAt(Date())
    set(value) {
      checkedChoice = value
    }

  /**
   * Whether this promotion counts as enabled at [now].
   *
   * A promotion has an **explicit override** taken from the API field `is_checked` — when present
   * [is_checked] is that value regardless of everything else. When it is absent, the
   * promotion is considered enabled only if [default_enabled] is true AND [now] falls within its
   * scheduled validity (window + timetable) — see [isActiveAt].
   */
  fun isCheckedAt(now: Date) =
      checkedChoice ?: (default_enabled == true && isActiveAt(now))

  /**
   * Whether [user] qualifies for this promotion, given the audience lists it is scoped to.
   *
   * The user's lists come from CurrentUser.member_audience_list_ids.
   */
  fun isAvailableFor(user: CurrentUser?) =
      AudienceLists.isEligible(audience_list_ids, user?.member_audience_list_ids)

  /**
   * Each locale branch returns only when that translation and its description both exist. Any
   * other locale or a missing translation falls back to the base description. Example: locale "es"
   * with es == null returns description.
   */
  fun getDescription(context: Context): String? {
    if (LocaleHelper.getLocale(context) == "de" && de != null && de.description != null)
        return de.description
    if (LocaleHelper.getLocale(context) == "es" && es != null && es.description != null)
        return es.description
    if (LocaleHelper.getLocale(context) == "en" && en != null && en.description != null)
        return en.description
    return description
  }

  override fun describeContents(): Int {
    return 0
  }
  override fun writeToParcel(dest: Parcel, flags: Int) {
    dest.writeString(description)
    // Nullable numbers are written as a presence int followed by the value; createFromParcel reads
    // the flag first and only then the value.
    if (multiplier == null) {
      dest.writeInt(0)
    } else {
      dest.writeInt(1)
      dest.writeDouble(multiplier!!)
    }
    if (addition == null) {
      dest.writeInt(0)
    } else {
      dest.writeInt(1)
      dest.writeInt(addition!!)
    }
    dest.writeSerializable(start_date)
    dest.writeSerializable(end_date)
    // The map is written as a presence flag, then the entry count, then for each entry its key,
    // list size and each day in order, so the reader can rebuild each list with List(length).
    timetable.let {
      if (it == null) {
        dest.writeInt(0)
      } else {
        dest.writeInt(1)
        dest.writeInt(it.entries.size)
        for (tt in it.entries) {
          dest.writeString(tt.key)
          dest.writeInt(tt.value.size)
          for (v in tt.value) {
            v.writeToParcel(dest, flags)
          }
        }
      }
    }
    if (default_enabled == null) {
      dest.writeInt(0)
    } else {
      dest.writeInt(1)
      // Booleans travel as ints, 1 for true and 0 for false, read back with != 0.
      dest.writeInt(if (default_enabled) 1 else 0)
    }
    if (timetable_enabled == null) {
      dest.writeInt(0)
    } else {
      dest.writeInt(1)
      dest.writeInt(if (timetable_enabled) 1 else 0)
    }
    dest.writeString(_id)
    if (de == null) {
      dest.writeInt(0)
    } else {
      dest.writeInt(1)
      de!!.writeToParcel(dest, flags)
    }
    if (en == null) {
      dest.writeInt(0)
    } else {
      dest.writeInt(1)
      en!!.writeToParcel(dest, flags)
    }
    if (es == null) {
      dest.writeInt(0)
    } else {
      dest.writeInt(1)
      es!!.writeToParcel(dest, flags)
    }
    // writeStringList accepts a null list, and createStringArrayList in the reader returns null
    // for it, so no separate flag is written here.
    dest.writeStringList(audience_list_ids)
  }

  class Creator : Parcelable.Creator<Booster> {
    override fun createFromParcel(parcel: Parcel): Booster {
      val bdescription = parcel.readString()
      val bmultiplier = if (parcel.readInt() == 0) null else parcel.readDouble()
      val baddition = if (parcel.readInt() == 0) null else parcel.readInt()
      val bstart = parcel.readSerializable() as Date?
      val bend = parcel.readSerializable() as Date?
      val btimetable =
          if (parcel.readInt() == 0) {
            null
          } else {
            val res = mutableMapOf<String?, List<ShopTimeTablesDay>>()
            val entries = parcel.readInt()
            for (i in 0 until entries) {
              val key = parcel.readString()
              val length = parcel.readInt()
              // Days are read one after another from the same parcel, so the size must match the
              // number written or the following fields are misread.
              res[key] = List(length) { parcelableCreator<ShopTimeTablesDay>().createFromParcel(parcel) }
            }
            // Keys are written as-is, so they are read back without a null check
            @Suppress("UNCHECKED_CAST")
            (res as Map<String, List<ShopTimeTablesDay>>)
          }
      val bdefault_enabled = if (parcel.readInt() == 0) null else parcel.readInt() != 0
      val btimetable_enabled = if (parcel.readInt() == 0) null else parcel.readInt() != 0
      // _id is non-null in the constructor, so this cast throws if the parcel held a null string
      // here.
      val b_id = parcel.readString() as String
      val bde =
          if (parcel.readInt() == 0) {
            null
          } else {
            parcelableCreator<Translation>().createFromParcel(parcel)
          }
      val ben =
          if (parcel.readInt() == 0) {
            null
          } else {
            parcelableCreator<Translation>().createFromParcel(parcel)
          }
      val bes =
          if (parcel.readInt() == 0) {
            null
          } else {
            parcelableCreator<Translation>().createFromParcel(parcel)
          }
      val baudience_list_ids =
          parcel.createStringArrayList()
      return Booster(
          bdescription,
          bmultiplier,
          baddition,
          bstart,
          bend,
          btimetable,
          bdefault_enabled,
          btimetable_enabled,
          b_id,
          bde,
          ben,
          bes,
          baudience_list_ids)
    }
    override fun newArray(size: Int): Array<Booster?> {
      return arrayOfNulls(size)
    }
  }

  companion object {
    @JvmField val CREATOR: Parcelable.Creator<Booster> = Creator()
  }
}
