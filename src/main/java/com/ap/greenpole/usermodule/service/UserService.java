/*
 * Manages users: finding them by email or from a bearer token, creating accounts with a generated
 * password that is stored hashed and mailed in plain form, importing rows from a spreadsheet, a
 * paged multi-field search, and exporting users to a CSV file. Import and export both go through
 * the ObjectMapper, so User's JSON shape decides which columns are read and written, including the
 * dd-MM-yyyy dob format and the hidden password. Creation deletes the saved user again when
 * mailing fails, so a failed mail leaves no account behind.
 */
package com.ap.greenpole.usermodule.service;

import static com.ap.greenpole.usermodule.repository.Filters.contains;

import com.ap.greenpole.usermodule.model.User;
import com.ap.greenpole.usermodule.repository.UserRepository;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.dao.DataAccessException;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.domain.Specification;
import org.springframework.mail.MailException;
import org.springframework.mail.SimpleMailMessage;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.security.crypto.bcrypt.BCryptPasswordEncoder;
import org.springframework.security.crypto.keygen.KeyGenerators;
import org.springframework.security.crypto.password.PasswordEncoder;
import org.springframework.security.oauth2.jwt.JwtDecoder;
import org.springframework.stereotype.Service;
import org.springframework.web.multipart.MultipartFile;

@Service
public class UserService {

    /**
     * The same pattern as User's JsonFormat on dob, so search bounds are written the way clients
     * already send dates.
     */
    private static final DateTimeFormatter DOB_FORMAT = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    /**
     * BCrypt salts each hash, so the same password encodes differently every time, and a hash can
     * only be checked through matches.
     */
    private static final PasswordEncoder PASSWORD_ENCODER = new BCryptPasswordEncoder();

    @Autowired
    UserRepository repository;

    @Autowired
    JavaMailSender mailSender;

    @Autowired
    JwtDecoder jwtDecoder;

    @Autowired
    ObjectMapper objectMapper;

    /**
     * Folder for CSV exports. It is created on demand.
     */
    @Value("${export.folder}")
    String exportFolder;

    public boolean emailExisted(String email)
    {
        return repository.existsByEmail(email);
    }

    public Optional<User> getMemberByEmail(String email)
    {
        return repository.findByEmail(email);
    }

    public String emailFromAuthorization(String authorization)
    {
        // Strips one leading "Bearer " and decodes with the same HMAC decoder that request
        // security uses. An invalid or expired token makes decode throw rather than return null.
        // The subject is taken as the user's email.
        return jwtDecoder.decode(authorization.replaceFirst("^Bearer ", "")).getSubject();
    }

    public Optional<User> memberFromAuthorization(String authorization)
    {
        // Empty when the token is valid but no user has its subject as email.
        return getMemberByEmail(emailFromAuthorization(authorization));
    }

    /**
     * Returns true only when the user is saved and the mail is sent. On false, either nothing was
     * saved and no mail went out, or the saved user was deleted again.
     */
    public boolean createNewUserGenPassword(User user)
    {
        // KeyGenerators.string gives a random hex-encoded key. Only its hash is stored, and the
        // plain value leaves this method only in the mail.
        String password = KeyGenerators.string().generateKey();
        user.setPassword(PASSWORD_ENCODER.encode(password));
        try {
            // A save failure, such as a constraint violation, returns false before any mail goes
            // out.
            repository.save(user);
        } catch (DataAccessException e) {
            return false;
        }
        SimpleMailMessage message = new SimpleMailMessage();
        message.setTo(user.getEmail());
        message.setSubject("Your new account");
        message.setText("An account has been created for " + user.getEmail() + ". Your password is: " + password);
        try {
            mailSender.send(message);
        } catch (MailException e) {
            // Removing the user when the mail fails means no account survives whose password was
            // never delivered.
            repository.delete(user);
            return false;
        }
        return true;
    }

    /** The first row names User's fields; a row whose email is taken is skipped. */
    public void createUserFromExcel(User creator, MultipartFile file) throws IOException
    {
        // DataFormatter renders each cell as its displayed text, so numbers and dates arrive as
        // the strings shown in the sheet.
        DataFormatter formatter = new DataFormatter();
        try (Workbook workbook = WorkbookFactory.create(file.getInputStream())) {
            // Only the first sheet is read, and its row 0 holds the field names.
            Sheet sheet = workbook.getSheetAt(0);
            Row header = sheet.getRow(0);
            // getLastRowNum is the index of the last row, hence the <=. Rows that were never
            // created come back null and are skipped.
            for (int i = 1; i <= sheet.getLastRowNum(); i++) {
                Row row = sheet.getRow(i);
                if (row == null) {
                    continue;
                }
                Map<String, String> fields = new HashMap<>();
                // Each header cell names a field, and the data cell is read from the same column
                // index.
                for (Cell column : header) {
                    String value = formatter.formatCellValue(row.getCell(column.getColumnIndex()));
                    // Blank cells are left out, so Jackson leaves those fields null instead of
                    // receiving an empty string.
                    if (!value.isEmpty()) {
                        fields.put(formatter.formatCellValue(column), value);
                    }
                }
                // The conversion follows User's JSON rules, so header names must be User's
                // property names and dob text must be dd-MM-yyyy. A password column is ignored.
                User user = objectMapper.convertValue(fields, User.class);
                // Rows whose email is taken are skipped. A false result from
                // createNewUserGenPassword is ignored, so the loop moves on to the next row.
                if (!emailExisted(user.getEmail())) {
                    createNewUserGenPassword(user);
                }
            }
        }
    }

    /** With the default dates, 01-01-1111 and 01-01-9999, users without a dob are listed too. */
    public Page<User> listUsers(String firstName, String lastName, String middleName, String email, String gender, String phone,
                                String occupation, String maritalStatus, String address, String country, String city, String postalCode,
                                String stateOfOrigin, String chn, String accountNumber, String dobDateBeforeStr, String dobDateAfterStr,
                                Long userGroupId, Long workflowRoleId, Pageable pageable)
    {
        // Each text parameter narrows the search by case-insensitive substring through
        // Filters.contains. A null or empty parameter adds nothing.
        Specification<User> filter = Specification.<User>where(contains("firstName", firstName)).and(contains("lastName", lastName))
                .and(contains("middleName", middleName)).and(contains("email", email)).and(contains("gender", gender))
                .and(contains("phone", phone)).and(contains("occupation", occupation)).and(contains("maritalStatus", maritalStatus))
                .and(contains("address", address)).and(contains("country", country)).and(contains("city", city))
                .and(contains("postalCode", postalCode)).and(contains("stateOfOrigin", stateOfOrigin)).and(contains("chn", chn))
                .and(contains("accountNumber", accountNumber));
        // Both strings are parsed even when they hold the defaults, so each must be a valid
        // dd-MM-yyyy date or parse throws DateTimeParseException.
        LocalDate from = LocalDate.parse(dobDateBeforeStr, DOB_FORMAT);
        LocalDate to = LocalDate.parse(dobDateAfterStr, DOB_FORMAT);
        // The range is added unless both strings equal the defaults, because between never matches
        // a null dob. The before string is the inclusive lower bound and the after string the
        // inclusive upper bound. Example: 01-01-1980 and 31-12-1989 keep a user born 02-03-1985.
        if (!dobDateBeforeStr.equals("01-01-1111") || !dobDateAfterStr.equals("01-01-9999")) {
            filter = filter.and((root, query, builder) -> builder.between(root.get("dob"), from, to));
        }
        // Zero means no group filter. The Long is unboxed for this comparison, so null throws
        // here.
        if (userGroupId != 0) {
            filter = filter.and((root, query, builder) -> builder.equal(root.get("userGroupId"), userGroupId));
        }
        // Zero means no workflow-role filter; null throws on unboxing, as with the group id.
        if (workflowRoleId != 0) {
            filter = filter.and((root, query, builder) -> builder.equal(root.get("workflowRoleId"), workflowRoleId));
        }
        return repository.findAll(filter, pageable);
    }

    public void exportUsersCSV(User requester, Stream<User> users) throws FileNotFoundException
    {
        // mkdirs creates any missing parent folders. If the folder cannot be made, this surfaces
        // as FileNotFoundException from PrintWriter.
        File folder = new File(exportFolder);
        folder.mkdirs();
        // The name combines the requester's id and the current milliseconds, for example
        // users-1-1700000000000.csv, so one requester's exports sort by time.
        File file = new File(folder, "users-" + requester.getId() + "-" + System.currentTimeMillis() + ".csv");
        try (PrintWriter out = new PrintWriter(file)) {
            // The header is taken from the property names of an empty User. It therefore lists the
            // same keys, in the same order, as each row's map, without password.
            out.println(String.join(",", fieldsOf(new User()).keySet()));
            // Null values become empty fields. Other values are quoted with inner quotes doubled,
            // so Bo"la is written as "Bo""la", and dob appears as "02-03-1985".
            users.forEach(user -> out.println(fieldsOf(user).values().stream()
                    .map(value -> value == null ? "" : "\"" + value.toString().replace("\"", "\"\"") + "\"")
                    .collect(Collectors.joining(","))));
        }
    }

    /**
     * Converting through Jackson applies User's annotations, so password is dropped and dob
     * becomes formatted text. The map keeps User's property order.
     */
    private Map<String, Object> fieldsOf(User user)
    {
        return objectMapper.convertValue(user, new TypeReference<Map<String, Object>>() { });
    }
}
