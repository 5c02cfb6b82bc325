package com.lorrerio.restlibrary.attivitapp

import com.google.gson.Gson
import com.lorrerio.restlibrary.attivitapp.realm.RealmManager
import com.lorrerio.restlibrary.model.CurrentUser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RealmManagerTest {

    @Test
    fun customersAreFoundByCardOrPhoneAndPlaceholdersAreNotStored() {
        val gson = Gson()
        val anna = gson.fromJson("""{"id":"u1","first_name":"Anna","pass":"h1","phone":"333","coins":40,
            "privacy":{"marketing":false}}""", CurrentUser::class.java)
        val unknown = gson.fromJson("""{"id":"404","first_name":"404","pass":"h2"}""", CurrentUser::class.java)
        val cache = RealmManager.getInstance(RuntimeEnvironment.getApplication())
        cache.addUsers(listOf(anna, unknown))

        val byCard = cache.getUser("h1", null)!!
        assertEquals("Anna", byCard.first_name)
        assertEquals(40, byCard.coins)
        assertFalse(byCard.privacy.isMarketing)
        assertEquals("u1", cache.getUser(null, "333")!!.id)
        assertNull(cache.getUser("h2", null))

        CurrentUser.copy(anna)
        CurrentUser.getInstance()!!.coins = 55
        cache.addCurrentUser()
        assertEquals(55, cache.getUser("h1", null)!!.coins)
    }
}
