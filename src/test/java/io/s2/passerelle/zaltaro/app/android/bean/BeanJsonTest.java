/*
 * Reads JSON shaped like the server's into the beans, writes beans back out, and checks the fields
 * and derived values that come out. These include ids given as numbers, nicknames built from first
 * and last names, the guest role, data items parsed from a JSON string, and settings read from a
 * loose map. Most tests also write and read back to check that nothing is lost. The last test
 * builds a group and its member that point at each other, and checks that equals and hashCode
 * still finish.
 */
package io.s2.passerelle.zaltaro.app.android.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.codehaus.jackson.map.ObjectMapper;
import org.codehaus.jackson.type.TypeReference;
import org.junit.Test;

/**
 * The beans as the services read and write them with Jackson 1 (a plain ObjectMapper).
 */
public class BeanJsonTest {

    private final ObjectMapper mapper = new ObjectMapper();

    @Test
    public void userFromContactListAndBack() throws Exception {
        // A contact-list entry as the server sends it, with its "dtype" and numeric id.
        User user = mapper.readValue("{\"dtype\":\"User\",\"id\":7,\"name\":\"jdoe\",\"firstName\":\"Jane\",\"lastName\":null,"
                + "\"roles\":[{\"name\":\"GUEST\"}],\"groupMembers\":[{\"id\":\"3\"}]}", User.class);
        // The numeric id 7 in the JSON reads back as the string "7".
        assertEquals("7", user.getId());
        // With firstName "Jane" and a null lastName, the nickname is just "Jane". In the call
        // test, "A" and "B" give "A B".
        assertEquals("Jane", user.getNickname());
        // A role named GUEST in the roles list makes isGuest true.
        assertTrue(user.isGuest());

        // Writing the user out and reading it back must give an equal User that keeps its name,
        // its group member ids and its guest role.
        User copy = mapper.readValue(mapper.writeValueAsString(user), User.class);
        assertEquals(user, copy);
        assertEquals("jdoe", copy.getName());
        assertEquals("3", copy.getGroupMembers().get(0).getId());
        assertTrue(copy.isGuest());
    }

    @Test
    public void callAndParticipantReplies() throws Exception {
        // The call, its organizer, the organizer's user and the participant are nested objects,
        // each read into its own bean.
        AddParticipant added = mapper.readValue("{\"call\":{\"callID\":\"s1\",\"state\":\"STARTED\",\"streamCount\":2,"
                + "\"organizer\":{\"id\":\"9\",\"user\":{\"id\":\"1\",\"firstName\":\"A\",\"lastName\":\"B\"}}},"
                + "\"participant\":{\"id\":\"10\"}}", AddParticipant.class);
        assertEquals("s1", added.getCall().getCallID());
        assertEquals("A B", added.getCall().getOrganizer().getUser().getNickname());
        assertEquals("10", added.getParticipant().getId());
    }

    @Test
    public void callRequestDataItemsAndContextData() throws Exception {
        List<DataItem> items = new ArrayList<>();
        items.add(new DataItem("system", "app", "ANDROID"));
        CallRequest request = new CallRequest();
        request.setData(mapper.writeValueAsString(items));
        // getDataItems parses the string passed to setData, so one item written gives one item
        // back with its type, key and value in constructor order.
        DataItem item = request.getDataItems().iterator().next();
        assertEquals("system", item.getType());
        assertEquals("app", item.getKey());
        assertEquals("ANDROID", item.getValue());

        CallRequest malformed = new CallRequest();
        // Text that is not JSON gives an empty collection, not an exception.
        malformed.setData("not json");
        assertTrue(malformed.getDataItems().isEmpty());
    }

    @Test
    public void pictureHistoryEntryCarriesDownloadUrlNotData() throws Exception {
        Picture picture = mapper.readValue("{\"id\":\"5\",\"filename\":\"a.jpg\",\"mimeType\":\"image/jpeg\"}", Picture.class);
        picture.setPictureBase64("AAAA");
        // The clone drops the base64 data and gets a download URL, while the original keeps
        // "AAAA", so the history entry carries a link rather than the picture's bytes.
        Picture copy = (Picture) picture.clone();
        copy.setPictureBase64(null);
        copy.setDownloadUrl("http://127.0.0.1/picture/download/5/a.jpg");
        User user = new User();
        user.setName("op");
        HistoryEntry entry = new HistoryEntry(user, "Photo", picture.getFilename());
        entry.picture = copy;

        String json = mapper.writeValueAsString(entry);
        assertTrue(json, json.contains("\"downloadUrl\":\"http://127.0.0.1/picture/download/5/a.jpg\""));
        assertTrue(json, json.contains("\"pictureBase64\":null"));
        // The entry's user is written as its name alone, "op", not as a nested object.
        assertTrue(json, json.contains("\"user\":\"op\""));
        Picture back = mapper.readValue(mapper.writeValueAsString(copy), Picture.class);
        assertEquals(copy, back);
        assertEquals("image/jpeg", back.getMimeType());
    }

    @Test
    public void settingsOptionsAndDictionary() throws Exception {
        // The unknown keys "unknown" and "other" must not make the read fail.
        Settings settings = mapper.readValue("{\"options\":{\"disableSaveMedia\":true,\"unknown\":1},"
                + "\"dictionary\":{\"GDPR\":\"<p>terms</p>\",\"KPI\":true},\"other\":0}", Settings.class);
        assertTrue(settings.getOptions().disableSaveMedia);
        // An option absent from the JSON stays false.
        assertFalse(settings.options.enableDataStorageConsent);
        assertEquals("<p>terms</p>", settings.getDictionaryValue("GDPR"));
        // Dictionary values keep their JSON types: the string stays a String and true becomes
        // Boolean.TRUE.
        assertEquals(Boolean.TRUE, settings.getDictionaryValue("KPI"));
        // A missing key gives null, and so does a Settings that never had a dictionary.
        assertNull(settings.getDictionaryValue("data_storage_consent"));
        assertNull(new Settings().getDictionaryValue("GDPR"));

        AccessToken token = mapper.readValue("{\"accessToken\":\"abc\"}", AccessToken.class);
        // The token writes back as exactly its one field, so no other property gets serialized.
        assertEquals("{\"accessToken\":\"abc\"}", mapper.writer().writeValueAsString(token));
    }

    @Test
    public void chatMessagesSavedAndRestored() throws Exception {
        User user = new User();
        user.setId("1");
        user.setFirstName("Jane");
        List<ChatMessage> messages = Collections.singletonList(new ChatMessage(user, "hello", 4));
        // The TypeReference keeps the element type List<ChatMessage>; reading with List.class
        // alone would give maps instead.
        List<ChatMessage> restored = mapper.readValue(mapper.writeValueAsString(messages), new TypeReference<List<ChatMessage>>() {
        });
        // The id and creation time must come back unchanged, so reading must not make new ones.
        assertEquals(messages.get(0).getId(), restored.get(0).getId());
        assertEquals("hello", restored.get(0).getText());
        assertEquals("Jane", restored.get(0).getUser().getNickname());
        assertEquals(messages.get(0).getCreatedAt(), restored.get(0).getCreatedAt());
    }

    @Test
    public void storedExternalContactReadsBack() throws Exception {
        // An invited external contact as the invite screen stores it and the contacts screen reads it.
        Group external = new Group();
        external.setName("External");
        Contact contact = new Contact("Jane Doe", external, null, "42");
        contact.setExternal(true);
        Contact back = mapper.readValue(mapper.writeValueAsString(contact), Contact.class);
        assertEquals("42", back.getUserId());
        // toString gives the display name passed to the constructor.
        assertEquals("Jane Doe", back.toString());
        assertEquals("External", back.getGroup().getName());
        assertTrue(back.isExternal());
    }

    @Test
    public void groupsLinkedBothWaysWithTheirMembersCompareAndHash() {
        Group group = new Group();
        Group copy = new Group();
        group.setId("g");
        copy.setId("g");
        GroupMember member = new GroupMember();
        GroupMember copyMember = new GroupMember();
        // Each member points back to its group, and each group lists its member, so the two
        // objects form a cycle.
        member.setGroup(group);
        copyMember.setGroup(copy);
        group.setGroupMembers(Collections.singletonList(member));
        copy.setGroupMembers(Collections.singletonList(copyMember));
        // Both asserts must finish, so equals and hashCode must not follow the member-to-group
        // link around the cycle without end.
        assertEquals(group, copy);
        assertEquals(group.hashCode(), copy.hashCode());
    }
}
